package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixbero.hydrone.screencalibrate.activity.TestActivity;
import com.ixbero.hydrone.screencalibrate.service.Service_usb;

import org.junit.Test;

public class TestScreenTest extends OnDevice {
    @Test
    public void withTheFrameTheServiceKeepsRunning() {
        plugIn();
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
