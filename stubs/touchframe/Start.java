package touchframe;

import com.ixbero.hydrone.screencalibrate.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: opens the app from LaunchActivity in the Host, with the stand-in
 * TouchFrame plugged in, and prints what the screen shows. Robolectric runs only under a JUnit
 * runner, so main hands the work to one.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void showScreen() {
        try (Host host = new Host()) {
            new TouchFrame().plugIn(RuntimeEnvironment.getApplication());
            host.launch(LaunchActivity.class);
            host.runFor(500);
            System.out.print(host.describe());
        }
    }
}
