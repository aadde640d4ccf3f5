/*
 * Checks the calibration rules below the screens, under Robolectric. It covers how TouchMatrix
 * turns four point pairs into the little-endian int records it serialises, and how a portrait
 * screen size reorders the points. It also covers how CalibrationController turns touch frames
 * into one queued matrix packet, how PacketQueue paces its sends, and that Service_usb survives a
 * restart without its intent. TouchMatrix output depends on the static
 * CalibrationState.screenWidth and screenHeight, so each matrix test sets them first.
 */
package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Looper;
import android.util.SparseArray;

import com.ixbero.hydrone.screencalibrate.service.CalibrationController;
import com.ixbero.hydrone.screencalibrate.service.CallbackHandler;
import com.ixbero.hydrone.screencalibrate.service.FrameCodec;
import com.ixbero.hydrone.screencalibrate.service.PacketQueue;
import com.ixbero.hydrone.screencalibrate.service.Service_usb;
import com.ixbero.hydrone.screencalibrate.service.TouchMatrix;

import app.touch.calibrate.CalibrationState;
import app.touch.model.Chunk;
import app.touch.model.TouchPointTable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CalibrationRulesTest {
    /**
     * Builds a SparseArray keyed 0, 1, 2 and so on from x, y pairs; the loop runs xy.length / 2
     * times, so an odd trailing value is dropped.
     */
    private static SparseArray<Point> points(int... xy) {
        SparseArray<Point> points = new SparseArray<>();
        for (int i = 0; i < xy.length / 2; i++) {
            points.put(i, new Point(xy[2 * i], xy[2 * i + 1]));
        }
        return points;
    }

    /**
     * Reads the bytes as little-endian 32-bit ints; one to three trailing bytes are ignored by the
     * length / 4 division.
     */
    private static int[] ints(byte[] bytes) {
        int[] ints = new int[bytes.length / 4];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(ints);
        return ints;
    }

    @Test
    public void matrixMapsScreenToRawThroughThreeCorners() {
        CalibrationState.screenWidth = 1920;
        CalibrationState.screenHeight = 1080;
        // raw = 2 * screen + (7, 9); choice 1 takes points 0, 2, 1 and choice 2 takes 2, 1, 3
        SparseArray<Point> screen = points(100, 0, 0, 0, 0, 100, 100, 100);
        SparseArray<Point> raw = points(207, 9, 7, 9, 7, 209, 207, 209);
        TouchMatrix matrix = new TouchMatrix(raw, screen, 0);

        // The first six ints are the three chosen screen points (100, 0), (0, 100), (0, 0). Then
        // come 10000 from the spans (100 * 100), the x terms 2 * 10000, 0 and offset 7, and the y
        // terms 0, 2 * 10000 and offset 9.
        assertArrayEquals(new int[]{100, 0, 0, 100, 0, 0, 10000, 20000, 0, 7, 0, 20000, 9}, ints(matrix.toBytes(1)));
        // Choice 2 takes (0, 100), (0, 0), (100, 100), whose spans also give 10000, so only the
        // first six ints differ.
        assertArrayEquals(new int[]{0, 100, 0, 0, 100, 100, 10000, 20000, 0, 7, 0, 20000, 9}, ints(matrix.toBytes(2)));

        // a determinant past 65536 is scaled down with its coefficients, not the offsets
        SparseArray<Point> wide = points(1000, 0, 0, 0, 0, 1000, 1000, 1000);
        SparseArray<Point> wideRaw = points(2007, 9, 7, 9, 7, 2009, 2007, 2009);
        int[] scaled = ints(new TouchMatrix(wideRaw, wide, 0).toBytes(1));
        // Unscaled, the coefficients would be 1000000 and 2000000; the expected 66666 and 133333
        // are both those divided by 15 and rounded down, while 7 and 9 keep their values.
        assertArrayEquals(new int[]{66666, 133333, 0, 7, 0, 133333, 9}, Arrays.copyOfRange(scaled, 6, 13));
    }

    @Test
    public void portraitScreenReordersTheScreenPoints() {
        CalibrationState.screenWidth = 1080;
        CalibrationState.screenHeight = 1920;
        SparseArray<Point> screen = points(0, 0, 0, 10, 10, 0, 10, 10);

        // points 0..3 are taken as 2, 0, 3, 1, so choice 1 (0, 2, 1) reads 2, 3, 0
        int[] bytes = ints(new TouchMatrix(points(5, 0, 0, 0, 0, 5, 5, 5), screen, 0).toBytes(1));
        // The points (0,0), (0,10), (10,0), (10,10) are reordered to (10,0), (0,0), (10,10),
        // (0,10), so choice 1 gives (10,0), (10,10), (0,0).
        assertArrayEquals(new int[]{10, 0, 10, 10, 0, 0}, Arrays.copyOf(bytes, 6));
        // CalibrationState is static, so the landscape size is put back for tests that run later
        // in the same process.
        CalibrationState.screenWidth = 1920;
        CalibrationState.screenHeight = 1080;
    }

    @Test
    public void eachCornerIsTheMeanOfItsFirstTenTouchFrames() {
        CalibrationState.screenWidth = 1920;
        CalibrationState.screenHeight = 1080;
        // The handler gets a null service; the result is read from the static PacketQueue.queue
        // rather than from a sent packet.
        CalibrationController controller = new CalibrationController(new CallbackHandler(RuntimeEnvironment.getApplication(), null));
        int[][] starts = {{100, 200}, {110, 3000}, {3500, 190}, {3600, 3100}};
        for (int[] start : starts) {
            // twelve frames: x and y grow by one each, so the first ten average to start + 4
            for (int i = 0; i < 12; i++) {
                // The first ten frames add 0 to 9 to the start, summing 45, and 45 / 10 truncates
                // to 4. Frames 10 and 11 move x by 5000 and 5500, so the mean only matches if they
                // are left out.
                int x = start[0] + i * (i < 10 ? 1 : 500);
                int y = start[1] + i;
                // The payload is byte 7, then x and y, each as two bytes with the low byte first.
                controller.onEventBackgroundThread(new Chunk(FrameCodec.encodeMaskedFrame(0xc7,
                        new byte[]{7, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8)}, false)));
            }
            // A frame whose payload is the single byte 4 follows each corner's twelve frames,
            // before the next corner starts.
            controller.onEventBackgroundThread(new Chunk(FrameCodec.encodeMaskedFrame(0xc7, new byte[]{4}, false)));
        }
        TouchPointTable table = new TouchPointTable(0, 0);
        // These are the same corner values CalibrationTest derives for a margin of 110 on
        // 1920x1080 scaled to 4096, for example 110 * 4096 / 1920 = 234.
        SparseArray<Point> screen = points(234, 417, 234, 3678, 3861, 417, 3861, 3678);
        for (int i = 0; i < 4; i++) {
            table.putPoint(i, screen.get(i).x, screen.get(i).y);
        }
        controller.onEventMainThread(table);
        controller.destroy();

        SparseArray<Point> mean = points(104, 204, 114, 3004, 3504, 194, 3604, 3104);
        // The expected packet passes the table's points first and the means second, and wraps the
        // choice 1 record in a frame with code 0xc6.
        byte[] expected = FrameCodec.encodeMaskedFrame(0xc6, new TouchMatrix(screen, mean, 0).toBytes(1), false);
        // Slot 1 of the static queue holds the choice 1 record, the same position where
        // CalibrationTest finds it among the packets sent.
        assertArrayEquals(expected, PacketQueue.queue[1]);
    }

    @Test
    public void queueSendsOnePacketPerAckInOrderThenReportsEmpty() {
        Service_usb service = Robolectric.buildService(Service_usb.class).get();
        List<String> sent = new ArrayList<>();
        PacketQueue queue = new PacketQueue(new PacketQueue.Listener() {
            @Override
            public void onPacket(byte[] packet) {
                // Records the first byte as text, so packets and the empty signal share one
                // ordered list.
                sent.add(String.valueOf(packet[0]));
            }

            @Override
            public void onQueueEmpty() {
                sent.add("empty");
            }
        }, new CallbackHandler(RuntimeEnvironment.getApplication(), service));
        // The queue, index and end of PacketQueue are static and may still hold packets from other
        // tests, so the queue is emptied first.
        queue.clearQueue();
        queue.enqueue(new byte[]{1});
        queue.enqueue(new byte[]{2});
        queue.enqueue(new byte[]{3});

        // resetAndSend sends only the first packet; each later scheduleSend stands for one
        // acknowledgement and sends one more.
        queue.resetAndSend();
        idle();
        assertEquals(List.of("1"), sent);
        queue.scheduleSend();
        idle();
        assertEquals(List.of("1", "2"), sent);
        queue.scheduleSend();
        idle();
        // With no packet left, this fourth send reports onQueueEmpty instead, and the read
        // position meets the end.
        queue.scheduleSend();
        idle();
        assertEquals(List.of("1", "2", "3", "empty"), sent);
        assertTrue(PacketQueue.index == PacketQueue.end);
    }

    @Test
    public void serviceRestartedWithoutItsIntentCanBeDestroyed() {
        // the system restarts a killed sticky service with a null intent, and may destroy it later
        ServiceController<Service_usb> service = Robolectric.buildService(Service_usb.class).create();
        service.get().onStartCommand(null, 0, 1);
        // The test passes as long as neither the start with a null intent nor the destroy throws.
        service.destroy();
    }

    /**
     * Advances the main looper by 100 ms so that sends posted through the handler run before the
     * assertions.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
