package app.ui;

import android.app.Activity;
import android.view.View;

public class FullscreenHelper {
    /**
     * Hides the navigation bar until the user swipes it back for a moment.
     */
    public static void hideNavigationBar(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Hides the status and navigation bars and lays the content out under both; the same flags
     * WindowHelper gives its dialogs.
     */
    public static void enableFullscreen(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(0x1706);
    }

    /**
     * Full screen where ImmersiveSupport allows it for this activity.
     */
    public static void apply(Activity activity) {
        if (ImmersiveSupport.isImmersiveAllowed(activity)) {
            enableFullscreen(activity);
        }
    }
}
