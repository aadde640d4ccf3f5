package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixbero.hydrone.screencalibrate.activity.ClearActivity;
import com.ixbero.hydrone.screencalibrate.activity.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import touchframe.Host;
import touchframe.TouchFrame;

@RunWith(RobolectricTestRunner.class)
public class ClearTest {
    private final Host host = new Host();
    private final TouchFrame frame = new TouchFrame();

    @After
    public void closeHost() {
        host.close();
    }

    @Test
    public void clearSendsTheTwoClearPacketsThenCloses() {
        frame.plugIn(RuntimeEnvironment.getApplication());
        host.launch(LaunchActivity.class).findViewById(R.id.btnClear).performClick();

        assertTrue(host.until(() -> Screen.toasted(R.string.cleared_successfully), 5000));
        assertTrue(host.until(() -> host.front() == null, 1000));
        assertEquals(2, frame.calibrationPackets.size());
        assertArrayEquals(new byte[0], frame.calibrationPackets.get(0));
        assertArrayEquals(new byte[]{2}, frame.calibrationPackets.get(1));
    }

    @Test
    public void withoutDeviceTheFailureShowsInPlace() {
        host.launch(LaunchActivity.class).findViewById(R.id.btnClear).performClick();
        assertTrue(host.until(() -> host.front() instanceof ClearActivity, 2000));
        ClearActivity clear = (ClearActivity) host.front();

        TextView tip = clear.findViewById(R.id.tvTip);
        assertTrue(host.until(() -> tip.getText().length() > 0, 5000));
        assertEquals(Screen.text(R.string.no_device_found_try_again), tip.getText().toString());
        assertEquals(clear, host.front());
    }
}
