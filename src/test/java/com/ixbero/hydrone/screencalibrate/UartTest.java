package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.ixbero.hydrone.screencalibrate.activity.UartActivity;

import org.junit.Test;

public class UartTest extends OnDevice {
    @Test
    public void spinnerListsThePortsAndConfirmWritesTheChosenOne() {
        frame.parameters[14] = 1;
        // after "-" and ":" a name is read two bytes at a time; this one leaves its 24th byte alone
        frame.portNames.set(0, "UART-0:ABCDEFGHIJKLMNOPQ");
        plugIn();
        UartActivity uart = openFromMenu(R.id.btnUrat, UartActivity.class);
        Spinner spinner = uart.findViewById(R.id.Spinner01);
        View confirm = uart.findViewById(R.id.btnUratComfirm);

        assertTrue(host.until(() -> confirm.getVisibility() == View.VISIBLE, 5000));
        assertEquals(4, spinner.getCount());
        assertEquals("UART-0:ABCDEFGHIJKLMNOPQ\0", spinner.getItemAtPosition(0));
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
