/*
 * Base activity for runtime permissions. requestPermissions() calls onPermissionsGranted() at once
 * below API 23 or when nothing is denied; otherwise it starts a request with code 100 through
 * PermissionRequest. onRequestPermissionsResult() calls onPermissionsGranted() only when no grant
 * is refused. A refusal shows a long toast and finishes the activity.
 */
package app.touch.calibrate;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import app.ui.ToastUtil;

import permission.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity {
  public void showUsbPermissionDenied() {
    String msg = "请开启USB数据读写权限！";
    ToastUtil.showLongToast(this, msg);
    finish();
  }

  /**
   * Empty hook that a subclass can override to run once permissions are held.
   */
  public void onPermissionsGranted() {
  }

  @TargetApi(Build.VERSION_CODES.M)
  public static List<String> getDeniedPermissions(Activity activity, String... perms) {
    ArrayList<String> deniedPerms = new ArrayList<>();
    for (String permission : perms) {
      // Any result other than 0 (PERMISSION_GRANTED) counts as denied. checkSelfPermission needs
      // API 23, which requestPermissions() checks before calling this.
      boolean isDenied = activity.checkSelfPermission(permission) != 0;

      if (isDenied) {
        deniedPerms.add(permission);     
      } 
    } 
    return deniedPerms;
  }

  public void requestStoragePermissions() {
    requestPermissions(new String[] {
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.ACCESS_COARSE_LOCATION
    });
  }
  
  public void requestPermissions(String... perm) {
    boolean needsRequest = Build.VERSION.SDK_INT >= 23;
    if (!needsRequest) {
      onPermissionsGranted();
    } else {
      List<String> deniedPerms = getDeniedPermissions(this, perm);
      needsRequest = deniedPerms.size() > 0;
      if (needsRequest) {
        PermissionRequest request = PermissionRequest.with(this);
        request.setRequestCode(100);
        // The whole perm list is requested, not only the denied entries.
        request.setPermissions(perm);
        request.request();
      } else {
        onPermissionsGranted();
      }
    } 
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grants) {
    // An empty grants array skips the loop and counts as all granted.
    for (int i = 0; i < grants.length; ++i) {
      boolean isGranted = grants[i] == 0;
      if (!isGranted) {
        showUsbPermissionDenied();
        return;
      } 
    }
    onPermissionsGranted();
  }
}
