/*
 * Checks that the control screen's checkbox mirrors parameter byte 0, and that clicking it writes
 * the parameters back with that byte cleared.
 */
package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.ixbero.hydrone.screencalibrate.activity.ControlActivity;

import org.junit.Test;

public class ControlTest extends OnDevice {
    @Test
    public void checkboxShowsTheTouchDisabledByteAndAClickWritesItBack() {
        // Set before plugging in, so the screen reads 1 and shows the box checked; the clone keeps
        // the other bytes to compare against the write.
        frame.parameters[0] = 1;
        byte[] before = frame.parameters.clone();
        plugIn();
        CheckBox box = host.launch(ControlActivity.class).findViewById(R.id.checkBox_disableTouch);

        assertTrue(host.until(() -> box.getVisibility() == View.VISIBLE, 5000));
        assertTrue(box.isChecked());
        box.performClick();

        assertTrue(host.until(() -> Screen.toasted(R.string.be_able_to_touch), 5000));
        assertEquals(Screen.text(R.string.be_able_to_touch), Screen.dialogTip());
        before[0] = 0;
        assertEquals(1, frame.parameterWrites.size());
        // Expects exactly one write, equal to the read parameters with only byte 0 changed to 0.
        assertArrayEquals(before, frame.parameterWrites.get(0));
    }
}
