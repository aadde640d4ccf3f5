/*
 * Drives a four-point touch calibration over EventBus. A 100 ms timer posts poll frames. Decoded
 * touch reports arriving as Chunk events are averaged over ten frames per point and stored in
 * points, and progress is posted as Dimensions events. Dimensions codes 12 and 14 reset the
 * sampling state and stop or start polling. When a TouchPointTable arrives on the main thread,
 * frames built from the collected points go into the PacketQueue. Replies advance that queue, and
 * it reports its packets and completion back through onPacket and onQueueEmpty.
 */
package com.ixbero.hydrone.screencalibrate.service;

import android.graphics.Point;
import android.util.SparseArray;

import app.touch.model.Buffer;
import app.touch.model.Chunk;
import app.touch.model.Dimensions;
import app.touch.model.ImmutableBytes;
import app.touch.model.StringHolder;
import app.touch.model.TouchPointTable;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CalibrationController implements PacketQueue.Listener {
    private PacketQueue sender;
    /**
     * Averaged touch positions keyed by pointIndex 0 to 3; sendCalibrationCommands passes them to
     * TouchMatrix as the test points.
     */
    private SparseArray<Point> points = new SparseArray<>();
    private int pointIndex = 0;
    private int sumX = 0, sumY = 0, frameCount = 0;
    private Timer pollTimer = null;
    private TimerTask pollTask = null;
    /**
     * Set once a point has its ten samples, so later frames of the same touch are ignored until a
     * report with low nibble 4 clears it.
     */
    private boolean sampling = false;

    public CalibrationController(CallbackHandler handler) {
        // Registration happens here, so destroy must be called to unregister and stop the timer.
        EventBus.getDefault().register(this);
        sender = new PacketQueue(this, handler);
    }

    /**
     * The width argument selects the command set: 0 sends the matrix built from hardware and
     * collected points, 1 sends the short sequence, and any other value sends nothing. Exceptions
     * are printed and swallowed.
     */
    private void sendCalibrationCommands(SparseArray<Point> hardwarePoints, SparseArray<Point> testPoints, int width, int height) {
        try {
            if (width == 0) {
                // The matrix needs all four collected points; with fewer, nothing is sent and the
                // queue keeps its previous contents.
                if (points.size() != 4)
                    return;
                TouchMatrix matrix = new TouchMatrix(hardwarePoints, testPoints, height);
                sender.clearQueue();
                sender.enqueue(FrameCodec.encodeMaskedFrame(0xc6, new byte[]{}, false));
                sender.enqueue(FrameCodec.encodeMaskedFrame(0xc6, matrix.toBytes(1), false));
                sender.enqueue(FrameCodec.encodeMaskedFrame(0xc6, matrix.toBytes(2), false));
                sender.enqueue(FrameCodec.encodeMaskedFrame(0xc6, new byte[]{2}, false));
                sender.enqueue(new byte[]{});
                sender.resetAndSend();
            }
            if (width == 1) {
                sender.clearQueue();
                sender.enqueue(FrameCodec.encodeMaskedFrame(0xc6, new byte[]{}, false));
                sender.enqueue(FrameCodec.encodeMaskedFrame(0xc6, new byte[]{2}, false));
                sender.enqueue(new byte[]{});
                sender.resetAndSend();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so both references are nulled to let
     * startTimer build fresh ones.
     */
    private void release() {
        if (pollTimer != null)
            pollTimer.cancel();
        if (pollTask != null)
            pollTask.cancel();
        pollTimer = null;
        pollTask = null;
        sumX = sumY = 0;
    }

    @Override
    public void onPacket(byte[] packet) {
        EventBus.getDefault().post(new ImmutableBytes(packet));
    }

    @Override
    public void onQueueEmpty() {
        EventBus.getDefault().post(new StringHolder(""));
    }

    public void destroy() {
        release();
        EventBus.getDefault().unregister(this);
    }

    public void startTimer() {
        sumX = sumY = 0;
        // Only one timer runs at a time; calling this again while polling only resets the sums.
        if(pollTimer==null){
            pollTimer = new Timer();
            pollTask = new TimerTask() {
                @Override
                public void run() {
                    EventBus.getDefault().post(
                            new ImmutableBytes(FrameCodec.encodeMaskedFrame(0xc7,
                                    new byte[]{}, false)));
                }
            };
            // The first poll fires immediately, then one every 100 ms.
            pollTimer.schedule(pollTask, new Date(), 100);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Buffer packet) {
        // Any reply that passes the codec checks advances the queue; decodePayload also unmasks
        // the buffer's bytes in place.
        byte[] data = FrameCodec.decodePayload(packet.getData());
        if (data != null) {
            sender.scheduleSend();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Dimensions dimension) {
        if (dimension.getCode() == 12) {
            pointIndex = 0;
            frameCount = 0;
            sampling = false;
            points.clear();
            release();
        } else if (dimension.getCode() == 14) {
            pointIndex = 0;
            frameCount = 0;
            sampling = false;
            points.clear();
            startTimer();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Chunk chunk) {
        byte[] packet = chunk.getData();
        // Checked on the raw bytes before decodePayload unmasks them; such a frame only advances
        // the queue.
        if (packet[0] == 0x05 && ((packet[2] & 0xff) == 0x83)) {
            sender.scheduleSend();
        } else if ((packet[0] & 0xff) == 0x05) {
            byte[] data = FrameCodec.decodePayload(packet);
            if (data != null && data.length != 0 && (data[0] & 0xf) == 7
                    && !sampling) {
                // Coordinates are little-endian 16-bit values in payload bytes 1-2 and 3-4.
                int x = ((data[2] & 0xff) << 8) | (data[1] & 0xff);
                int y = (((data[4] & 0xff) << 8) | (data[3] & 0xff));
                frameCount = (frameCount + 1) % 65535;
                // On the tenth frame the tenth sample is added and the sum is averaged. For
                // example, x readings 100 through 109 sum to 1045, and 1045/10 gives 104 by
                // integer division.
                if (frameCount == 10) {
                    sumX += x;
                    sumY += y;
                    sumX = sumX / 10;
                    sumY = sumY / 10;
                    points.put(pointIndex, new Point(sumX, sumY));
                    sumX = 0;
                    sumY = 0;
                    pointIndex++;
                    sampling = true;
                    EventBus.getDefault().post(new Dimensions(11, pointIndex));
                    // After the fourth point, polling stops and the completion event is posted.
                    if (pointIndex >= 4) {
                        release();
                        EventBus.getDefault().post(new Dimensions(13, pointIndex));// 开始校准
                    }
                } else if (frameCount < 10) {
                    sumX += x;
                    sumY += y;
                } else if (frameCount > 10) {
                    sumX = 0;
                    sumY = 0;
                }
            } else if (data != null && data.length != 0 && (data[0] & 0xf) == 4) {
                // A release while samples are in progress posts code 10 and re-arms sampling.
                // Counts below ten are discarded, so the touch must be held for ten frames.
                if (frameCount != 0) {
                    EventBus.getDefault().post(new Dimensions(10, pointIndex));
                    sampling = false;
                }
                frameCount = 0;
                sumX = 0;
                sumY = 0;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TouchPointTable table) {
        sendCalibrationCommands(table.getPoints(), points, table.getWidth(), table.getHeight());
    }
}
