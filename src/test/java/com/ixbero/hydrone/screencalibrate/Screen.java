package com.ixbero.hydrone.screencalibrate;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a person sees: toasts, the dialog on top, where a view draws. */
final class Screen {
    private Screen() {
    }

    static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    static boolean toasted(int resId) {
        return ShadowToast.showedToast(text(resId));
    }

    /** The dialog shown last, if it still shows. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The showing dialog's tip text, or null. */
    static String dialogTip() {
        Dialog dialog = dialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.tvTip)).getText().toString();
    }

    /** The showing dialog's title, or null. */
    static String dialogTitle() {
        Dialog dialog = dialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** The centre of the last rectangle view draws, such as TouchView's corner mark. */
    static Point lastRectCentre(View view) {
        Point centre = new Point();
        view.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                centre.set(Math.round((left + right) / 2), Math.round((top + bottom) / 2));
            }
        });
        return centre;
    }
}
