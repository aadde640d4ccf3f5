package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixbero.hydrone.screencalibrate.activity.SignalActivity;

import app.touch.calibrate.CalibrationState;
import app.touch.model.DeviceInfo;
import app.touch.model.FrameEvent;

import java.util.Arrays;

import org.junit.Test;

public class SignalRulesTest extends OnDevice {
    private final SignalActivity signal = host.launch(SignalActivity.class);

    /** Six sections of the given lengths, every pair at 200 but lowPair of X2 and X3 at 20. */
    private void frame(int lowPair, int... lengths) {
        byte[] data = new byte[Arrays.stream(lengths).sum()];
        Arrays.fill(data, (byte) 200);
        data[lengths[0] + lowPair] = 20;
        data[lengths[0] + lengths[1] + lowPair] = 20;
        // the pair list is built from the rows of the frame before
        for (int i = 0; i < 2; i++) {
            signal.onEventMainThread(new FrameEvent(data, lengths[0], lengths[1], lengths[2], lengths[3], lengths[4], lengths[5]));
        }
    }

    private String text(int id) {
        return ((TextView) signal.findViewById(id)).getText().toString();
    }

    @Test
    public void theFilterWhoseSelectionMatchesTheSectionNamesThePairs() {
        // one X board of 32 pairs, one Y board of 10
        byte[] xPairs = new byte[24];
        xPairs[0] = 32;
        byte[] yPairs = new byte[10];
        yPairs[0] = 10;
        signal.onEventMainThread(new DeviceInfo("5 5 5 5 5 5 ", 0, (byte) 1, (byte) 1, xPairs, yPairs));

        // filter 5 keeps 21 of the 32: even ones of the first 16, the 16th and odd ones after, five at each end
        frame(11, 29, 21, 29, 18, 10, 18);
        assertTrue(text(R.id.tvPairInfo), text(R.id.tvPairInfo).contains("X:1(PCB)-18\r\n"));
        assertEquals(21, CalibrationState.xShownPairs);
        assertEquals(10, CalibrationState.yShownPairs);

        // a full section matches filter 0, which keeps every pair
        frame(11, 40, 32, 40, 18, 10, 18);
        assertTrue(text(R.id.tvPairInfo), text(R.id.tvPairInfo).contains("X:1(PCB)-12\r\n"));
        assertEquals(32, CalibrationState.xShownPairs);
    }

    @Test
    public void agcWarningNeedsAllSixLevelsAboveEightOrSeven() {
        int[] levels = {9, 9, 9, 9, 9, 9};
        setAgc(levels);
        frame(0, 18, 10, 18, 18, 10, 18);
        assertTrue(text(R.id.tvPairInfo).endsWith(Screen.text(R.string.gain_too_high)));

        levels[5] = 8;
        setAgc(levels);
        frame(0, 18, 10, 18, 18, 10, 18);
        assertTrue(text(R.id.tvPairInfo).endsWith(Screen.text(R.string.agc_over)));

        levels[0] = 7;
        setAgc(levels);
        frame(0, 18, 10, 18, 18, 10, 18);
        assertFalse(text(R.id.tvPairInfo).endsWith(Screen.text(R.string.agc_over)));
        setAgc(new int[6]);
    }

    private static void setAgc(int[] levels) {
        CalibrationState.agcLevel0 = levels[0];
        CalibrationState.agcLevel1 = levels[1];
        CalibrationState.agcLevel2 = levels[2];
        CalibrationState.agcLevel3 = levels[3];
        CalibrationState.agcLevel4 = levels[4];
        CalibrationState.agcLevel5 = levels[5];
    }

    @Test
    public void pageButtonsFollowThePageOfTheLongestSection() {
        // the page is process-wide state; a new process starts on page 0
        CalibrationState.pageIndex = 0;
        // the first chart draws 210 bars a page, so 430 pairs make three pages
        frame(0, 430, 422, 430, 18, 10, 18);
        assertPage("1/3", false, true);

        signal.findViewById(R.id.btnNextPage).performClick();
        assertPage("2/3", true, true);
        signal.findViewById(R.id.btnNextPage).performClick();
        assertPage("3/3", true, false);
        signal.findViewById(R.id.btnPreviousPage).performClick();
        assertPage("2/3", true, true);
        CalibrationState.pageIndex = 0;
    }

    @Test
    public void pagesAreTheCeilingOfTheLongestSectionOverThePageSize() {
        CalibrationState.computePages(25, 3, 0, 8, 1, 2, 10);
        assertEquals(3, CalibrationState.pageCount);
        CalibrationState.computePages(1, 2, 3, 4, 5, 20, 10);
        assertEquals(2, CalibrationState.pageCount);
        CalibrationState.pageIndex = 1;
        assertEquals("2/2", CalibrationState.getPageLabel());
        CalibrationState.computePages(0, 0, 0, 0, 0, 0, 10);
        assertEquals("1/1", CalibrationState.getPageLabel());
        CalibrationState.pageIndex = 0;
    }

    private void assertPage(String label, boolean previous, boolean next) {
        assertEquals(label, text(R.id.tvPage));
        assertEquals(previous, signal.findViewById(R.id.btnPreviousPage).isEnabled());
        assertEquals(next, signal.findViewById(R.id.btnNextPage).isEnabled());
    }
}
