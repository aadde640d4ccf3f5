/*
 * Static helpers for the permission builder: they check which permissions are not granted, pick
 * the host's Activity, and find a declared method whose PermissionGranted or PermissionDenied
 * annotation carries a given request code.
 */
package permission.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

import permission.PermissionDenied;
import permission.PermissionGranted;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {

    @TargetApi(value = Build.VERSION_CODES.M)
    public static List<String> getDeniedPermissions(Activity activity, String... permissions) {
        // Keeps the input order; the list is empty when all are granted or none are passed.
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    public static <A extends Annotation> Method findAnnotatedMethod(Class cls, Class<A> annotationCls, int requestCode) {
        // Only the class's own declared methods are searched, not inherited ones; among several
        // matches the first in reflection order, which is unspecified, wins.
        for (Method m : cls.getDeclaredMethods()){
            if (m.isAnnotationPresent(annotationCls)){
                if (matchesRequestCode(m, annotationCls, requestCode)){
                    return m;
                }
            }
        }
        return null;
    }

    public static Activity getActivity(Object host){
        if (host instanceof Fragment) {
            return ((Fragment) host).getActivity();
        }else if (host instanceof Activity){
            return ((Activity) host);
        }
        // Hosts that are neither Fragment nor Activity give null.
        return null;
    }

    public static boolean matchesRequestCode(Method method, Class cls, int requestCode){
        if (cls.equals(PermissionGranted.class)) {
            // getAnnotation is non-null here because findAnnotatedMethod checked
            // isAnnotationPresent first.
            return requestCode == method.getAnnotation(PermissionGranted.class).requestCode();
        } else if (cls.equals(PermissionDenied.class)) {
            return requestCode == method.getAnnotation(PermissionDenied.class).requestCode();
        }
        // Any other annotation type never matches.
        return false;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
