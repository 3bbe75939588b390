/*
 * Makes sure the app may draw over other apps before RemoteMainActivityPro opens its pen settings
 * dialog. When the permission is missing, the user is sent to the system overlay settings page.
 * handleOverlayResult, called with the returned request code, then shows the dialog only if the
 * permission is now held.
 */
package com.zalletia.belnenex.tvremote;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;

import permissions.dispatcher.PermissionUtils;

final class OverlayPermission {

    private static final int REQUEST_OVERLAY = 7;

    private static final String[] OVERLAY_PERMISSIONS = new String[]{
            Manifest.permission.SYSTEM_ALERT_WINDOW
    };

    private OverlayPermission() {
    }

    /**
     * 检查并请求悬浮窗权限
     * @param activity
     */
    static void requestOverlayPermission(@NonNull RemoteMainActivityPro activity) {

        // Passing either check counts as granted; only when both fail is the settings page opened.
        if (!PermissionUtils.hasSelfPermissions(activity, OVERLAY_PERMISSIONS)
                && !Settings.canDrawOverlays(activity)) {
            // SYSTEM_ALERT_WINDOW is a special permission.
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), REQUEST_OVERLAY);
        } else {
            activity.showPenSettingDialog();
        }
    }

    /**
     * 当用户主动从设置页返回时，重新检查权限
     * @param activity
     * @param requestCode
     */
    static void handleOverlayResult(@NonNull RemoteMainActivityPro activity,int requestCode) {

        // Code 7 marks the request made above and is the only result acted on.
        if (requestCode != REQUEST_OVERLAY) {
            // Ignore unknown requests.

            return;
        }
        // If the permission is still missing, nothing happens and the dialog stays closed.
        if (PermissionUtils.hasSelfPermissions(activity, OVERLAY_PERMISSIONS)
                || Settings.canDrawOverlays(activity)) {
            activity.showPenSettingDialog();
        }

    }
}
