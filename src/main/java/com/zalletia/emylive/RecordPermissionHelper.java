/*
 * Asks for the RECORD_AUDIO permission on behalf of the activity and then calls setVoiceEnabled
 * with the caller's startOnGrant value. If the permission is already held, that call happens at
 * once. Otherwise the request goes to the system, and a callback is kept in a static field. The
 * activity passes the result to handlePermissionResult, which runs the callback's grant on success
 * and drops the callback either way.
 */
package com.zalletia.emylive;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.GrantableRequest;

final class RecordPermissionHelper {

  /**
   * Results that arrive with any other request code are ignored by handlePermissionResult.
   */
  private static final int requestCode = 0;

  private static final String[] recordPermissions = {Manifest.permission.RECORD_AUDIO};

  private static final class AudioPermissionCallback implements GrantableRequest {
    private final boolean startOnGrant;
    /**
     * Held weakly because the callback sits in a static field; if the activity has been collected,
     * proceed and grant do nothing.
     */
    private final WeakReference<EMyLiveProActivity> activityRef;
    private AudioPermissionCallback(
        @NonNull EMyLiveProActivity activity, boolean startOnGrant) {
      this.activityRef = new WeakReference<>(activity);
      this.startOnGrant = startOnGrant;
    }
    @Override
    public void proceed() {
      EMyLiveProActivity activity = this.activityRef.get();
      if (activity == null) {
        return;
      }
      ActivityCompat.requestPermissions(
          activity,
          recordPermissions,
          requestCode);
    }
    @Override
    public void cancel() {}
    @Override
    public void grant() {
      EMyLiveProActivity activity = this.activityRef.get();
      if (activity == null) {
        return;
      }
      activity.setVoiceEnabled(startOnGrant);
    }
  }

  static void requestRecordAudio(@NonNull EMyLiveProActivity activity, boolean startOnGrant) {
    if (PermissionUtils.hasSelfPermissions(
        activity, recordPermissions)) {
      activity.setVoiceEnabled(startOnGrant);
    } else {
      // Replaces any earlier pending callback, so only the latest startOnGrant value is applied.
      pendingCallback = new AudioPermissionCallback(activity, startOnGrant);
      ActivityCompat.requestPermissions(
          activity,
          recordPermissions,
          requestCode);
    }
  }
  /**
   * Static and shared; set when a request goes out and cleared once a result with the matching
   * code arrives.
   */
  private static GrantableRequest pendingCallback;

  static void handlePermissionResult(
      @NonNull EMyLiveProActivity activity, int requestCode, int[] grantResults) {
    if (requestCode == RecordPermissionHelper.requestCode) {
      if (PermissionUtils.verifyPermissions(
          grantResults)) {
        if(pendingCallback != null) {
          pendingCallback.grant();
        }
      }
      // Cleared whether the permission was granted or denied, so a later result finds no stale
      // callback.
      pendingCallback = null;
    }
  }

  private RecordPermissionHelper() {}
}
