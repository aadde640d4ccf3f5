package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixbero.hydrone.screencalibrate.activity.SignalActivity;
import com.ixbero.hydrone.screencalibrate.touchview.SignalView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import touchframe.TouchFrame;

public class SignalTest extends OnDevice {
    private SignalActivity openSignalView() {
        return openFromMenu(R.id.btnSignal, SignalActivity.class);
    }

    private static String text(SignalActivity signal, int id) {
        return ((TextView) signal.findViewById(id)).getText().toString();
    }

    @Test
    public void signalViewShowsTheFramesBoardsSectionsAndLowPairs() {
        frame.xLevels[5] = 20;
        frame.yLevels[3] = 30;
        plugIn();
        SignalActivity signal = openSignalView();
        SignalView[] charts = new SignalView[6];
        int[] chartIds = {R.id.tvPairChart1, R.id.tvPairChart2, R.id.tvPairChart3, R.id.tvPairChart4,
                R.id.tvPairChart5, R.id.tvPairChart6};
        for (int i = 0; i < 6; i++) {
            charts[i] = signal.findViewById(chartIds[i]);
        }

        // the first four frames only make each chart's baseline
        assertTrue(host.until(() -> charts[5].getPairLength() > 0, 10000));
        int[] lengths = {48 + 8, 48, 48 + 8, 28 + 8, 28, 28 + 8};
        for (int i = 0; i < 6; i++) {
            assertEquals(lengths[i], charts[i].getPairLength());
        }
        assertEquals(1, charts[1].getErrorCnt());
        assertEquals(5, charts[1].getErrorMem()[0]);
        assertEquals(Screen.text(R.string.connected) + ".   " + Screen.text(R.string.hardware_version) + ": 16909060",
                text(signal, R.id.tvDevInfo));
        assertEquals(Screen.text(R.string.x_include) + " (3) " + Screen.text(R.string.pcb_boards) + ", (48) "
                + Screen.text(R.string.infrared_pairs) + ". " + Screen.text(R.string.infrared_pairs_in_every_pcb_board)
                + " 16~16~16", text(signal, R.id.tvXBoardInfo));
        assertTrue(text(signal, R.id.tvYBoardInfo).endsWith(" 14~14"));
        assertEquals("5 5 5 5 5 5 ", text(signal, R.id.tvAgcInfo));
        String pairs = text(signal, R.id.tvPairInfo);
        assertTrue(pairs, pairs.contains("X:1(PCB)-6") && pairs.contains("Y:1(PCB)-4"));
        assertFalse(pairs.contains(Screen.text(R.string.gain_too_high)));
        assertEquals("1/1", text(signal, R.id.tvPage));
        assertFalse(signal.findViewById(R.id.btnNextPage).isEnabled());

        // the baseline is the mean of those four frames, so a pair 50 below it is a drop
        frame.xLevels[7] = 150;
        assertTrue(host.until(() -> charts[1].getDropCnt() == 1, 5000));
        assertEquals(7, charts[1].getDropMem()[0]);
    }

    @Test
    public void pairCountsAboveOneByteAreReadWhole() {
        new TouchFrame("Touchscreen middle size", new int[]{100, 100, 100}, new int[]{14, 14})
                .plugIn(RuntimeEnvironment.getApplication());
        SignalActivity signal = openSignalView();

        assertTrue(host.until(() -> text(signal, R.id.tvXBoardInfo).length() > 0, 5000));
        assertTrue(text(signal, R.id.tvXBoardInfo), text(signal, R.id.tvXBoardInfo).contains(" (300) "));
        assertTrue(text(signal, R.id.tvYBoardInfo), text(signal, R.id.tvYBoardInfo).contains(" (28) "));
    }

    @Test
    public void agcLevelsAllAboveEightAddGainTooHigh() {
        java.util.Arrays.fill(frame.parameters, 318, 324, (byte) 9);
        plugIn();
        SignalActivity signal = openSignalView();

        assertTrue(host.until(() -> text(signal, R.id.tvPairInfo).contains(Screen.text(R.string.gain_too_high)), 10000));
        assertEquals("9 9 9 9 9 9 ", text(signal, R.id.tvAgcInfo));
    }

    @Test
    public void withoutDeviceNotConnectedShows() {
        SignalActivity signal = openSignalView();

        assertTrue(host.until(() -> Screen.dialog() != null, 5000));
        assertEquals(Screen.text(R.string.device_is_not_connected), Screen.dialogTip());
        assertEquals(Screen.text(R.string.device_is_not_connected), text(signal, R.id.tvDevInfo));
    }
}
