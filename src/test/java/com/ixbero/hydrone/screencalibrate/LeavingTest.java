package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixbero.hydrone.screencalibrate.activity.ControlActivity;
import com.ixbero.hydrone.screencalibrate.activity.TestActivity;
import com.ixbero.hydrone.screencalibrate.activity.UartActivity;
import com.ixbero.hydrone.screencalibrate.activity.UpdateActivity;
import com.ixbero.hydrone.screencalibrate.service.Service_usb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import touchframe.TouchFrame;

/** Screens left while their service still waits for the frame. */
public class LeavingTest extends OnDevice {
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    /** Leaves screen, then checks that it no longer gets events and, where stopsService, that the service ends. */
    private void leave(Activity screen, Runnable how, boolean stopsService) {
        host.runFor(300);
        how.run();
        assertTrue(host.until(screen::isDestroyed, 2000));
        assertFalse(EventBus.getDefault().isRegistered(screen));
        if (stopsService) {
            assertTrue(host.until(() -> host.service(Service_usb.class) == null, 2000));
        }
    }

    @Test
    public void leavingAScreenBeforeTheFrameAnswersReleasesIt() throws IOException {
        // plugged in, but it answers nothing, so no screen gets its result
        plugIn();
        TouchFrame.unplug();

        ControlActivity control = host.launch(ControlActivity.class);
        leave(control, () -> control.findViewById(R.id.llQuit).performClick(), true);

        UartActivity uart = openFromMenu(R.id.btnUrat, UartActivity.class);
        leave(uart, uart::onBackPressed, true);

        TestActivity test = host.launch(TestActivity.class);
        leave(test, () -> test.findViewById(R.id.llBack).performClick(), false);

        // an update under way when the screen is destroyed
        byte[] upar = new byte[300];
        Files.write(new File(drive.getRoot(), "touch.upar").toPath(), upar);
        host.plugInDrive(drive.getRoot());
        UpdateActivity update = openFromMenu(R.id.btnUpdate, UpdateActivity.class);
        host.runFor(500);
        update.findViewById(R.id.btnHwUpdate).performClick();
        leave(update, update::finish, true);
    }
}
