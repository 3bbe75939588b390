/*
 * Obtains microphone permission for NewRemoteMainActivity. requestRecordAudio reports success at
 * once when the permission is already held, and otherwise asks through the system dialog.
 * handleRecordAudioResult, fed the activity's permission result, then reports granted or denied.
 */
package com.zalletia.belnenex.tvremote;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class RecordAudioPermission {

    /**
     * Marks this class's request so that handleRecordAudioResult can ignore other results.
     */
    private static final int REQUEST_RECORD_AUDIO = 6;

    private static final String[] RECORD_AUDIO_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO
    };

    private RecordAudioPermission() {
    }

    static void requestRecordAudio(@NonNull NewRemoteMainActivity activity) {

        if (PermissionUtils.hasSelfPermissions(activity, RECORD_AUDIO_PERMISSIONS)) {
            // 向调用者返回权限已打开的成功信息
            activity.onVoicePermissionGranted();

        } else {
            ActivityCompat.requestPermissions(activity, RECORD_AUDIO_PERMISSIONS, REQUEST_RECORD_AUDIO);
        }
    }

    /**
     * 在调用者被赋权后，根据返回的权限情况核查结果
     * @param activity
     * @param requestCode
     * @param grantResults
     */
    static void handleRecordAudioResult(@NonNull NewRemoteMainActivity activity, int requestCode,
                                        int[] grantResults) {
        if (requestCode != REQUEST_RECORD_AUDIO) {

            return;
        }
        // verifyPermissions inspects every entry of grantResults. When it fails but the permission
        // turns out to be held anyway, neither callback runs.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            // 权限已经被打开
            activity.onVoicePermissionGranted();
        } else if (!PermissionUtils.hasSelfPermissions(activity, RECORD_AUDIO_PERMISSIONS)) {
            activity.onVoicePermissionDenied();
        }
    }
}
