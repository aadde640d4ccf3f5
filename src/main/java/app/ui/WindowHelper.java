/*
 * Static helpers for window flags and dialog system UI. setWindowFlag and clearWindowFlag set and
 * remove FLAG_NOT_FOCUSABLE. enableImmersiveIfAllowed asks ImmersiveSupport first and, if allowed,
 * hides the navigation bar on the dialog's decor view and installs a listener that rewrites the
 * visibility flags on every change.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WindowHelper {
    public static void clearWindowFlag(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private static void enableImmersive(final Dialog dialog) {
        dialog.getWindow()
                .getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        dialog.getWindow()
                .getDecorView()
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int i) {
                        // The rewritten value depends only on the SDK level: one fixed value on
                        // KitKat and later, another before it.
                        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 0x1706 : 0x707;
                        dialog.getWindow().getDecorView().setSystemUiVisibility(flag);
                    }
                });
    }

    public static void setWindowFlag(Window window) {
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void enableImmersiveIfAllowed(Context context, Dialog dialog) {
        if (ImmersiveSupport.isImmersiveAllowed(context)) {
            enableImmersive(dialog);
        }
    }
}
