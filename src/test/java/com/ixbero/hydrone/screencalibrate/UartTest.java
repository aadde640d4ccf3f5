package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.ixbero.hydrone.screencalibrate.activity.LaunchActivity;
import com.ixbero.hydrone.screencalibrate.activity.UartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import touchframe.Host;
import touchframe.TouchFrame;

@RunWith(RobolectricTestRunner.class)
public class UartTest {
    private final Host host = new Host();
    private final TouchFrame frame = new TouchFrame();

    @After
    public void closeHost() {
        host.close();
    }

    @Test
    public void spinnerListsThePortsAndConfirmWritesTheChosenOne() {
        frame.parameters[14] = 1;
        frame.plugIn(RuntimeEnvironment.getApplication());
        host.launch(LaunchActivity.class).findViewById(R.id.btnUrat).performClick();
        assertTrue(host.until(() -> host.front() instanceof UartActivity, 2000));
        UartActivity uart = (UartActivity) host.front();
        Spinner spinner = uart.findViewById(R.id.Spinner01);
        View confirm = uart.findViewById(R.id.btnUratComfirm);

        assertTrue(host.until(() -> confirm.getVisibility() == View.VISIBLE, 5000));
        assertEquals(4, spinner.getCount());
        assertEquals("UART2", spinner.getItemAtPosition(2));
        assertEquals(Screen.text(R.string.no_urat), spinner.getItemAtPosition(3));
        assertEquals(1, spinner.getSelectedItemPosition());

        spinner.setSelection(2);
        host.runFor(100);
        confirm.performClick();
        assertTrue(host.until(() -> Screen.toasted(R.string.set_success), 5000));
        assertEquals(2, frame.parameters[14]);
    }
}
