/*
 * Fluent builder for a runtime permission request: with sets the host, then setRequestCode and
 * setPermissions, then request. Below API 23, or when every permission is already granted, it
 * reflectively calls the host's method annotated PermissionGranted with the same request code.
 * Otherwise it asks the platform for only the missing permissions and calls nothing itself.
 * setPermissions must come before request, because the permissions are iterated on API 23 and up.
 */
package permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;

import permission.util.PermissionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class PermissionRequest {
    private Object host;
    private String[] permissions;
    /**
     * Left at 0 unless set, so it then matches annotations whose requestCode is 0.
     */
    private int requestCode;

    private PermissionRequest(Object host) {
        this.host = host;
    }

    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }

    public PermissionRequest setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionRequest setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void request() {
        requestPermissions(host, requestCode, permissions);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermissions(Object host, int requestCode, String[] permissions) {
        //Determine whether the version is lower than 23
        if (!PermissionUtils.isAtLeastMarshmallow()) {
            invokeAnnotatedMethod(host, requestCode);
            return;
        }
        //Collect the permissions that are not granted yet
        List<String> deniedPermissions = PermissionUtils.getDeniedPermissions(PermissionUtils.getActivity(host), permissions);
        // Only the missing permissions are asked for, and no annotated method is called in this
        // branch.
        if (deniedPermissions.size() > 0) {
            //request permission
            if (host instanceof Activity) {
                ((Activity) host).requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
            } else if (host instanceof Fragment) {
                ((Fragment) host).requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
            }
        } else {
            invokeAnnotatedMethod(host, requestCode);
        }
    }

    /**
     * Searches only methods declared on the host's own class whose PermissionGranted code equals
     * requestCode.
     */
    private static void invokeAnnotatedMethod(Object host, int requestCode) {
        invokeMethod(host,PermissionUtils.findAnnotatedMethod(host.getClass(), PermissionGranted.class, requestCode));
    }

    private static void invokeMethod(Object host, Method method) {
        // A null method, as when no annotated method carries the code, is skipped silently.
        if (method != null) {
            try {
                // Invoke even if the method is private or inaccessible
                if (!method.isAccessible()) method.setAccessible(true);
                // Called with no arguments, so the annotated method must take none.
                method.invoke(host);
            } catch (IllegalAccessException e) {
                // Reflection failures are printed, not rethrown, so request returns normally.
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
