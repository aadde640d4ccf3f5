package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixbero.hydrone.screencalibrate.activity.LaunchActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import touchframe.Host;
import touchframe.TouchFrame;

/** The app on the host, with the stand-in touch frame at hand; a test plugs it in when it needs it. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnDevice {
    final Host host = new Host();
    final TouchFrame frame = new TouchFrame();

    @After
    public void closeHost() {
        host.close();
    }

    void plugIn() {
        frame.plugIn(RuntimeEnvironment.getApplication());
    }

    /** Presses button on a new menu and returns the screen it opens. */
    <T extends Activity> T openFromMenu(int button, Class<T> screen) {
        host.launch(LaunchActivity.class).findViewById(button).performClick();
        assertTrue(host.until(() -> screen.isInstance(host.front()), 2000));
        return screen.cast(host.front());
    }
}
