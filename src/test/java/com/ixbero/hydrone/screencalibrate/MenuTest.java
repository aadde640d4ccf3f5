/*
 * Checks the launch menu: the buttons it shows, that each opens its screen and closes the menu,
 * and the screen size and calibration margin it stores. It also checks the two-step back press and
 * the permission request with its outcomes. The Asking activity tests PermissionRequest on its
 * own, which calls the annotated methods by request code.
 */
package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.ixbero.hydrone.screencalibrate.activity.ClearActivity;
import com.ixbero.hydrone.screencalibrate.activity.DrawTestActivity;
import com.ixbero.hydrone.screencalibrate.activity.LaunchActivity;
import com.ixbero.hydrone.screencalibrate.activity.MainActivity;
import com.ixbero.hydrone.screencalibrate.activity.SignalActivity;
import com.ixbero.hydrone.screencalibrate.activity.UartActivity;
import com.ixbero.hydrone.screencalibrate.activity.UpdateActivity;

import app.touch.calibrate.CalibrationState;

import permission.PermissionDenied;
import permission.PermissionGranted;
import permission.PermissionRequest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends OnDevice {
    /**
     * The three permissions the menu asks for under request code 100, in the order the request
     * must list them.
     */
    private static final String[] ASKED = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void menuShowsToolButtonsWithTouchModeHiddenAndStoresTheScreenSize() {
        // Zeroed first, so the assertions show that the menu itself stores the 1920x1080 display
        // size.
        CalibrationState.screenWidth = 0;
        CalibrationState.screenHeight = 0;
        LaunchActivity menu = host.launch(LaunchActivity.class);

        for (int id : new int[]{R.id.btnMain, R.id.btnCornerCalibration, R.id.btnClear, R.id.btnSignal,
                R.id.btnUpdate, R.id.btnUrat, R.id.btnDrawTest}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        // The touch mode button is the one tool button left hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.btnTouchMode).getVisibility());
        assertEquals(1920, CalibrationState.screenWidth);
        assertEquals(1080, CalibrationState.screenHeight);
    }

    @Test
    public void eachButtonOpensItsScreenAndClosesTheMenu() {
        Object[][] buttons = {{R.id.btnMain, MainActivity.class}, {R.id.btnClear, ClearActivity.class},
                {R.id.btnSignal, SignalActivity.class}, {R.id.btnUpdate, UpdateActivity.class},
                {R.id.btnUrat, UartActivity.class}, {R.id.btnDrawTest, DrawTestActivity.class},
                {R.id.btnCornerCalibration, MainActivity.class}};
        // Launches a fresh menu for each button, because the click destroys the menu it was made
        // on.
        for (Object[] button : buttons) {
            LaunchActivity menu = host.launch(LaunchActivity.class);
            menu.findViewById((int) button[0]).performClick();
            assertTrue(host.until(() -> ((Class<?>) button[1]).isInstance(host.front()), 2000));
            assertTrue(menu.isDestroyed());
        }
        // corner calibration was last: its margin is 5, the four-point one 110
        assertEquals(5, CalibrationState.calibrationMargin);
        // The margin is checked right after the click, with no wait, so the click itself sets it
        // back to 110.
        host.launch(LaunchActivity.class).findViewById(R.id.btnMain).performClick();
        assertEquals(110, CalibrationState.calibrationMargin);
    }

    @Test
    public void firstBackPressOnlyToastsPressAgain() {
        LaunchActivity menu = host.launch(LaunchActivity.class);

        // onKeyDown returns true and consumes the first back press; the menu shows the toast and
        // does not finish.
        assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(Screen.toasted(R.string.press_again_to_exit));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedAndADenialClosesWithALongToast() {
        LaunchActivity menu = host.launch(LaunchActivity.class);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(menu).getLastRequestedPermission();

        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(ASKED), Arrays.asList(request.requestedPermissions));
        // One denial among the three results is enough to close the menu.
        menu.onRequestPermissionsResult(100, ASKED, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertTrue(menu.isFinishing());
    }

    /** A screen with a method for each outcome of request code 7. */
    public static class Asking extends Activity {
        /**
         * Counters the annotated methods bump, so a test can see how often each outcome ran.
         */
        int granted;
        int denied;

        /**
         * The annotations are retained at run time, so they can be read from these
         * package-private, argument-free methods by reflection.
         */
        @PermissionGranted(requestCode = 7)
        void onGranted() {
            granted++;
        }

        @PermissionDenied(requestCode = 7)
        void onDenied() {
            denied++;
        }
    }

    @Test
    public void aRequestOfHeldPermissionsCallsTheGrantedMethod() {
        // All three permissions are granted up front, so nothing needs to be asked.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        Asking screen = Robolectric.buildActivity(Asking.class).setup().get();

        // The granted method has run once by the time request returns, and the denied one not at
        // all.
        PermissionRequest.with(screen).setRequestCode(7).setPermissions(ASKED).request();
        assertEquals(1, screen.granted);
        assertEquals(0, screen.denied);
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        LaunchActivity menu = host.launch(LaunchActivity.class);

        // No permission request is recorded when all three are already held.
        assertNull(Shadows.shadowOf(menu).getLastRequestedPermission());
        assertFalse(menu.isFinishing());
    }
}
