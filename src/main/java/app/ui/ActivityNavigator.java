/*
 * Starts another activity from a given activity with an explicit Intent, optionally carrying one
 * string extra under a key the caller chooses.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

public class ActivityNavigator {
    public static void startActivity(Activity page, Class target) {
        Intent intent = new Intent(page, target);
        page.startActivity(intent);
    }

    public static void startActivityWithExtra(Activity page, Class target, String key, String value) {
        Intent intent = new Intent(page, target);
        intent.putExtra(key, value);
        page.startActivity(intent);
    }
}
