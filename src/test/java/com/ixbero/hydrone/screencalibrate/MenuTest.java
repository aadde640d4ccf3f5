package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ixbero.hydrone.screencalibrate.activity.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import touchframe.Host;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Host host = new Host();

    @After
    public void closeHost() {
        host.close();
    }

    @Test
    public void menuShowsToolButtonsWithTouchModeHidden() {
        LaunchActivity menu = host.launch(LaunchActivity.class);

        for (int id : new int[]{R.id.btnMain, R.id.btnCornerCalibration, R.id.btnClear, R.id.btnSignal,
                R.id.btnUpdate, R.id.btnUrat, R.id.btnDrawTest}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, menu.findViewById(R.id.btnTouchMode).getVisibility());
    }
}
