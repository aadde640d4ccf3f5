/*
 * Checks the clear screen. With a device it sends an empty packet and then the byte 2, toasts and
 * closes. Without one it shows the failure text and stays open.
 */
package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixbero.hydrone.screencalibrate.activity.ClearActivity;

import org.junit.Test;

public class ClearTest extends OnDevice {
    @Test
    public void clearSendsTheTwoClearPacketsThenCloses() {
        plugIn();
        openFromMenu(R.id.btnClear, ClearActivity.class);

        assertTrue(host.until(() -> Screen.toasted(R.string.cleared_successfully), 5000));
        assertTrue(host.until(() -> host.front() == null, 1000));
        // These are the same first and last packets a calibration sends, with no matrix records
        // between them.
        assertEquals(2, frame.calibrationPackets.size());
        assertArrayEquals(new byte[0], frame.calibrationPackets.get(0));
        assertArrayEquals(new byte[]{2}, frame.calibrationPackets.get(1));
    }

    @Test
    public void withoutDeviceTheFailureShowsInPlace() {
        ClearActivity clear = openFromMenu(R.id.btnClear, ClearActivity.class);

        TextView tip = clear.findViewById(R.id.tvTip);
        assertTrue(host.until(() -> tip.getText().length() > 0, 5000));
        assertEquals(Screen.text(R.string.no_device_found_try_again), tip.getText().toString());
        // The screen is still in front, so the failure does not close it.
        assertEquals(clear, host.front());
    }
}
