/*
 * Gates MainActivity actions behind runtime permission checks. Each *WithCheck method, and
 * requestLocation, runs its action at once when every permission in its array is held; otherwise
 * it asks the system under its own request code. MainActivity must pass that result to
 * onRequestPermissionsResult, or, for the overlay settings screen, to handleOverlayResult. These
 * re-run the same action only when the grant is complete, so a denial leaves the action un-run
 * until the user tries again.
 */
package com.zalletia.belnenex;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Routes Android permission requests for MainActivity and maps each result back to a callback on
 * it; every request code below must stay distinct, since onRequestPermissionsResult and
 * handleOverlayResult dispatch on them alone.
 */
final class PermissionHelper {

  private static final int REQUEST_LOCATION = 1;

  private static final int REQUEST_STORAGE = 2;

  private static final int REQUEST_CAMERA = 3;

  /**
   * Used with startActivityForResult rather than requestPermissions, so its result arrives through
   * handleOverlayResult, not onRequestPermissionsResult.
   */
  private static final int REQUEST_OVERLAY = 4;

  private static final int REQUEST_READ_WRITE_STORAGE = 5;

  /**
   * Only coarse location is asked for; hasSelfPermissions needs every entry of an array, so a
   * single entry keeps the location check to that one permission.
   */
  private static final String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_COARSE_LOCATION };

  /**
   * Write access alone is enough for startCameraCache, while scanLocalFiles needs the
   * read-and-write pair declared below.
   */
  private static final String[] STORAGE_PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

  private static final String[] CAMERA_AUDIO_PERMISSIONS =
      { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

  private static final String[] OVERLAY_PERMISSIONS = { Manifest.permission.SYSTEM_ALERT_WINDOW };

  /**
   * Both entries are requested in one dialog, and scanLocalFiles runs only if both come back
   * granted.
   */
  private static final String[] READ_WRITE_STORAGE_PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE };

  private PermissionHelper() {
  }

  /**
   * Calls scanDevices at once when already held; otherwise the callback only comes
   * later through onRequestPermissionsResult.
   */
  static void requestLocation(@NonNull MainActivity mainActivity) {
    if (PermissionUtils.hasSelfPermissions(mainActivity, LOCATION_PERMISSIONS)) {
      mainActivity.scanDevices();
    } else {
      // 动态获取权限
      ActivityCompat.requestPermissions(mainActivity, LOCATION_PERMISSIONS, REQUEST_LOCATION);
    }
  }

  /**
   * The settings screen returns no grant array, so the permission is checked again here. If the
   * user left overlays off, nothing happens and the user must call startScreenMirrorWithCheck
   * again.
   */
  static void handleOverlayResult(@NonNull MainActivity mainActivity, int requestCode) {
    if (requestCode == REQUEST_OVERLAY) {
      // Either check is enough; canDrawOverlays reflects the toggle the user sets on the overlay
      // settings page.
      if (PermissionUtils.hasSelfPermissions(mainActivity, OVERLAY_PERMISSIONS)
          || Settings.canDrawOverlays(mainActivity)) {
        mainActivity.startScreenMirror();
      }
    }
  }

  /**
   * verifyPermissions is true only when every entry in grantResults is granted. With the camera
   * and audio pair, one denial is enough to skip startEMyLive.
   */
  static void onRequestPermissionsResult(@NonNull MainActivity mainActivity, int requestCode,
      int[] grantResults) {
    // Only the camera case reacts to a denial; denials for location, storage and read/write
    // storage are dropped without a callback.
    switch (requestCode) {
      case REQUEST_LOCATION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          mainActivity.scanDevices();
        }
        break;

      case REQUEST_STORAGE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          mainActivity.startCameraCache();
        }
        break;

      case REQUEST_CAMERA:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          mainActivity.startEMyLive();
        } else {
          // onCameraPermissionDenied runs only when neither camera nor audio would show a
          // rationale, which after a denial usually means the user chose not to be asked again.
          // Otherwise the denial is dropped and the next startEMyLiveWithCheck asks again.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(mainActivity, CAMERA_AUDIO_PERMISSIONS)) {
            mainActivity.onCameraPermissionDenied();
          }
        }
        break;

      case REQUEST_READ_WRITE_STORAGE: {
        if (PermissionUtils.verifyPermissions(grantResults)) {
          mainActivity.scanLocalFiles();
        }
        break;
      }

      // Unknown codes are ignored, and REQUEST_OVERLAY never reaches this switch because it goes
      // through startActivityForResult.
      default:
        break;
    }
  }

  static void scanLocalFilesWithCheck(@NonNull MainActivity mainActivity) {
    if (PermissionUtils.hasSelfPermissions(mainActivity, READ_WRITE_STORAGE_PERMISSIONS)) {
      mainActivity.scanLocalFiles();
    } else {
      // 动态获取权限
      ActivityCompat.requestPermissions(mainActivity, READ_WRITE_STORAGE_PERMISSIONS, REQUEST_READ_WRITE_STORAGE);
    }
  }

  static void startCameraCacheWithCheck(@NonNull MainActivity mainActivity) {
    if (PermissionUtils.hasSelfPermissions(mainActivity, STORAGE_PERMISSIONS)) {
      mainActivity.startCameraCache();
    } else {
      // 动态获取权限
      ActivityCompat.requestPermissions(mainActivity, STORAGE_PERMISSIONS, REQUEST_STORAGE);
    }
  }

  /**
   * The overlay permission is granted on a system settings page rather than through a dialog. The
   * "package:" URI opens this app's own entry, and the page's return is routed by REQUEST_OVERLAY
   * into handleOverlayResult.
   */
  static void startScreenMirrorWithCheck(@NonNull MainActivity mainActivity) {
    if (PermissionUtils.hasSelfPermissions(mainActivity, OVERLAY_PERMISSIONS)
        || Settings.canDrawOverlays(mainActivity)) {
      mainActivity.startScreenMirror();
    } else {
      mainActivity.startActivityForResult(
          new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
              Uri.parse("package:" + mainActivity.getPackageName())),
          REQUEST_OVERLAY);
    }
  }

  /**
   * Camera and audio are requested together, so both must be granted for
   * startEMyLive.
   */
  static void startEMyLiveWithCheck(@NonNull MainActivity mainActivity) {
    if (PermissionUtils.hasSelfPermissions(mainActivity, CAMERA_AUDIO_PERMISSIONS)) {
      mainActivity.startEMyLive();
    } else {
      // 动态获取权限
      ActivityCompat.requestPermissions(mainActivity, CAMERA_AUDIO_PERMISSIONS, REQUEST_CAMERA);
    }
  }

}
