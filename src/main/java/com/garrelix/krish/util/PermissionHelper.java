/*
 * Runs runtime permission requests for one Activity and reports the outcome to a single
 * OnPermissionResultListener. requestPermissions either answers at once, with two nulls when the
 * platform check fails or nothing is missing, shows PermissionDialogActivity when a rationale is
 * due, or asks the system directly. The host activity must forward its onActivityResult and
 * onRequestPermissionsResult calls here, because those carry the answers for request codes 3 and
 * 1. A denied critical permission sends the user back through the rationale dialog, and a critical
 * denial reported by that dialog ends the task's activities.
 */
package com.garrelix.krish.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.garrelix.krish.PermissionDialogActivity;

import java.util.ArrayList;

public class PermissionHelper {
  /**
   * Code 1 tags the system permission dialog and code 3 tags the rationale activity;
   * onRequestPermissionsResult and onActivityResult each act only on their own code.
   */
  private static final int PERMISSION_REQUEST_CODE = 1;
  private static final int APP_PERMISSION_REQUEST_CODE = 3;
  /**
   * Entries are matched by exact string equality; denying any one of them in the system dialog
   * reopens the rationale dialog for every entry in this array.
   */
  public static final String[] criticalPermissions =
          new String[] {
          };
  private String[] requestedPermissions;
  private OnPermissionResultListener mPermissionListener;
  private Activity activity;

  public PermissionHelper(Activity mActivity) {
    activity = mActivity;
  }

  @TargetApi(Build.VERSION_CODES.M)
  public void requestPermissions(String[] permissions) {
    if (!Utils.hasMarshmallow()) {
      if (mPermissionListener != null) {
        mPermissionListener.onPermissionResult(null, null);
      }
      return;
    }
    ArrayList<String> notGrantedPermissions = new ArrayList<>(permissions.length);
    for (int i = 0; i < permissions.length; i++) {
      if (ContextCompat.checkSelfPermission(activity, permissions[i])
              != PackageManager.PERMISSION_GRANTED) {
        /** collect all permissions which are not granted yet */
        notGrantedPermissions.add(permissions[i]);
      }
    }
    if (notGrantedPermissions.size() > 0) {
      /** The rationale is checked only for permissions which are not yet granted */
      requestedPermissions = new String[notGrantedPermissions.size()];
      notGrantedPermissions.toArray(requestedPermissions);
      boolean shouldShowRational = false;
      for (int i = 0; i < requestedPermissions.length; i++) {
        if (!shouldShowRational) {
          // Once any permission needs a rationale, the flag stays true and later checks are
          // skipped; for [A, B] where only B needs one, the result is true.
          shouldShowRational = activity.shouldShowRequestPermissionRationale(requestedPermissions[i]);
        }
      }
      // A rationale routes the request through PermissionDialogActivity, which answers in
      // onActivityResult; otherwise the system dialog is asked for the full input array, so
      // permissions that are already granted also appear in the later results.
      if (shouldShowRational) {
        askPermissionWithRationale(requestedPermissions);
      } else activity.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
    } else {
      /** All permissions are already granted */
      if (mPermissionListener != null) mPermissionListener.onPermissionResult(null, null);
    }
  }

  /**
   * Shows the rationale dialog for the given permissions.
   *
   * @param permissions String[]
   */
  private void askPermissionWithRationale(String[] permissions) {
    Intent intent = new Intent(activity, PermissionDialogActivity.class);
    intent.putExtra("RequestPermission", permissions);
    activity.startActivityForResult(intent, APP_PERMISSION_REQUEST_CODE);
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case APP_PERMISSION_REQUEST_CODE:
        {
          // Code 3 is reported as handled even when the result is not RESULT_OK; in that case the
          // listener is not called.
          if (resultCode == Activity.RESULT_OK) {
            String[] requestedPermissions = null;
            boolean[] permissionResult = null;
            boolean finishActivity = false;
            // With no data intent, both arrays stay null and finishActivity stays false, so the
            // listener gets the same nulls as in the all-granted case.
            if (data != null) {
              requestedPermissions = data.getStringArrayExtra("PermReq");
              permissionResult = data.getBooleanArrayExtra("PermResult");
              finishActivity = data.getBooleanExtra("CriticalPermDenied", false);
            }
            if (finishActivity) {
              /** Application cannot work without these permissions. We need to quit */
              if (Utils.hasLollipop()) {
                Log.e("PermissionLog", "finishing and removing task");
                // Runs only when Utils.hasLollipop() is true; otherwise nothing happens and the
                // listener is not called.
                activity.finishAffinity();
              }
            } else if (mPermissionListener != null) {
              /**
               * Application may work with these permissions. We should proceed with this permission
               * checks
               */
              mPermissionListener.onPermissionResult(requestedPermissions, permissionResult);
            }
          }
          return true;
        }
    }
    return false;
  }

  public final void onRequestPermissionsResult(
          int requestCode, String[] permissions, int[] grantResults) {
    // An empty permissions array is ignored and the listener gets no call; grantResults is indexed
    // alongside permissions, so it must be at least as long.
    if (requestCode == PERMISSION_REQUEST_CODE && permissions.length > 0) {
      boolean[] results = new boolean[permissions.length];
      boolean isCriticalPermissionDenied = false;
      for (int i = 0; i < permissions.length; i++) {
        results[i] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        if (!results[i] && isCriticalPermission(permissions[i])) {
          isCriticalPermissionDenied = true;
          // Stops at the first denied critical permission; the later slots of results stay false,
          // but results is not passed on in that branch.
          break;
        }
      }
      if (!isCriticalPermissionDenied) {
        if (mPermissionListener != null) {
          mPermissionListener.onPermissionResult(permissions, results);
        }
      } else {
        /** ask again for the critical permissions */
        requestedPermissions = new String[criticalPermissions.length];
        // The rationale dialog receives the whole critical list, not just the permission that was
        // denied.
        System.arraycopy(criticalPermissions, 0, requestedPermissions, 0, criticalPermissions.length);
        askPermissionWithRationale(requestedPermissions);
      }
    }
  }

  private boolean isCriticalPermission(String permission) {
    boolean toRet = false;
    for (int i = 0; i < criticalPermissions.length; i++) {
      if (permission.equals(criticalPermissions[i])) {
        toRet = true;
        break;
      }
    }
    return toRet;
  }

  /**
   * OnPermissionResult returns the requested permissions and their results. If all permissions
   * were already granted, the string array and the boolean array will be null and it can be
   * handled accordingly.
   */
  public interface OnPermissionResultListener {
    void onPermissionResult(String[] permissions, boolean[] result);
  }

  /**
   * Set this before requestPermissions, since the platform-check and all-granted paths call the
   * listener before that method returns.
   */
  public void setOnPermissionResultListener(OnPermissionResultListener permissionListener) {
    mPermissionListener = permissionListener;
  }
}
