package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixbero.hydrone.screencalibrate.activity.TestActivity;
import com.ixbero.hydrone.screencalibrate.service.Service_usb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import touchframe.Host;
import touchframe.TouchFrame;

@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {
    private final Host host = new Host();

    @After
    public void closeHost() {
        host.close();
    }

    @Test
    public void serviceKeepsRunningWithTheFrameAndStopsWithoutIt() {
        new TouchFrame().plugIn(RuntimeEnvironment.getApplication());
        host.launch(TestActivity.class);
        host.runFor(500);
        assertNotNull(host.service(Service_usb.class));
    }

    @Test
    public void withoutDeviceTheServiceIsStoppedAgain() {
        host.launch(TestActivity.class);
        assertNotNull(host.service(Service_usb.class));

        assertTrue(host.until(() -> host.service(Service_usb.class) == null, 5000));
    }
}
