package app.ui;

import android.content.Context;
import android.os.Build;
import android.view.ViewConfiguration;

public class ImmersiveSupport {
    /**
     * Immersive mode needs API 19 and is only of use on a screen with an on-screen navigation bar,
     * that is one without a hardware menu key.
     */
    public static boolean isImmersiveAllowed(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && !ViewConfiguration.get(context).hasPermanentMenuKey();
    }
}
