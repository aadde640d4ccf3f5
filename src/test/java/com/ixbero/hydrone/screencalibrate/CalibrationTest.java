/*
 * Runs both calibration modes end to end through the OnDevice host, frame and Screen helpers. Each
 * of the four corner marks is touched at a point derived from its position. The packets the frame
 * records must then match a TouchMatrix built from the same points. The other two tests cover the
 * not-connected dialog and the timeout while waiting for a sample.
 */
package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.util.SparseArray;

import com.ixbero.hydrone.screencalibrate.activity.MainActivity;
import com.ixbero.hydrone.screencalibrate.service.TouchMatrix;
import com.ixbero.hydrone.screencalibrate.touchview.TouchView;

import app.ui.DisplayHelper;

import java.util.List;

import org.junit.Test;

public class CalibrationTest extends OnDevice {
    @Test
    public void fourPointCalibrationSendsTheMatrixOfTheSampledCorners() {
        // A margin of 110 puts the marks at (110, 110), (110, 970), (1810, 110) and (1810, 970).
        calibrate(R.id.btnMain, 110);
    }

    @Test
    public void cornerCalibrationSamplesCornersFiveFromTheEdge() {
        calibrate(R.id.btnCornerCalibration, 5);
    }

    @Test
    public void withoutDeviceTheNotConnectedDialogShowsAndConfirmTriesAgain() {
        openFromMenu(R.id.btnMain, MainActivity.class);
        assertTrue(host.until(() -> Screen.dialog() != null, 5000));
        assertEquals(Screen.text(R.string.device_is_not_connected), Screen.dialogTitle());
        assertEquals(Screen.text(R.string.no_device_found_try_again), Screen.dialogTip());

        // The device appears only after the dialog, so the connected toast shows that confirm
        // searched again.
        plugIn();
        Screen.click(Screen.dialog(), R.id.btnConfirm);
        assertTrue(host.until(() -> Screen.toasted(R.string.connected), 5000));
    }

    @Test
    public void fifteenSecondsWithoutSampleTimeOutAndConfirmStartsTheRoundAgain() {
        plugIn();
        openFromMenu(R.id.btnMain, MainActivity.class);
        assertTrue(host.until(() -> Screen.toasted(R.string.connected), 5000));
        TouchView touchView = host.front().findViewById(R.id.touch_view);

        // Waits up to 20 s, past the fifteen seconds after which the timeout dialog is expected.
        assertTrue(host.until(() -> Screen.dialog() != null, 20000));
        assertEquals(Screen.text(R.string.time_out), Screen.dialogTitle());
        Screen.click(Screen.dialog(), R.id.btnConfirm);
        frame.touch(300, 300);
        // (110, 970) is the second mark, so the one touch after confirm completed the first corner
        // of a fresh round.
        assertTrue(host.until(() -> new Point(110, 970).equals(Screen.lastRectCentre(touchView)), 5000));
    }

    private void calibrate(int button, int margin) {
        plugIn();
        MainActivity main = openFromMenu(button, MainActivity.class);
        assertTrue(host.until(() -> Screen.toasted(R.string.connected), 5000));
        TouchView touchView = main.findViewById(R.id.touch_view);

        // top-left, bottom-left, top-right, bottom-right, margin pixels in from the 1920x1080 edges
        Point[] marks = {new Point(margin, margin), new Point(margin, 1080 - margin),
                new Point(1920 - margin, margin), new Point(1920 - margin, 1080 - margin)};
        SparseArray<Point> screen = new SparseArray<>();
        SparseArray<Point> sampled = new SparseArray<>();
        for (int corner = 0; corner < 4; corner++) {
            assertEquals(marks[corner], Screen.lastRectCentre(touchView));
            // Scales the screen point into 0..4096 with integer division: for a margin of 110, 110
            // * 4096 / 1920 = 234 and 110 * 4096 / 1080 = 417.
            screen.put(corner, new Point(marks[corner].x * 4096 / 1920, marks[corner].y * 4096 / 1080));
            // Touches the point x * 2 + 100, y * 3 + 50, so the mark (110, 110) is touched at
            // (320, 380).
            sampled.put(corner, new Point(marks[corner].x * 2 + 100, marks[corner].y * 3 + 50));
            frame.touch(sampled.get(corner).x, sampled.get(corner).y);
            Point next = corner < 3 ? marks[corner + 1] : null;
            // After the fourth corner no mark follows, so the test waits for the completion dialog
            // instead.
            assertTrue(host.until(() -> next == null ? Screen.dialog() != null
                    : next.equals(Screen.lastRectCentre(touchView)), 5000));
            frame.lift();
            host.runFor(300);
        }

        assertEquals(Screen.text(R.string.calibrate_completed), Screen.dialogTip());
        assertTrue(host.until(() -> Screen.toasted(R.string.calibrate_completed), 5000));
        // Builds the matrix from the same table order and status bar height; the sent matrix
        // packets must equal its choice 1 and choice 2 records.
        TouchMatrix matrix = new TouchMatrix(screen, sampled, DisplayHelper.getStatusBarHeight(main));
        List<byte[]> packets = frame.calibrationPackets;
        // Expects four packets in order: an empty one, the two matrix records, then the single
        // byte 2.
        assertEquals(4, packets.size());
        assertArrayEquals(new byte[0], packets.get(0));
        assertArrayEquals(matrix.toBytes(1), packets.get(1));
        assertArrayEquals(matrix.toBytes(2), packets.get(2));
        assertArrayEquals(new byte[]{2}, packets.get(3));
    }
}
