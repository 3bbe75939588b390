package com.zalletia.escreen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Ends a live session when Wi-Fi goes: registered for WIFI_STATE_CHANGED and STATE_CHANGE, it calls
 * onComplete() once Wi-Fi is switched off or its connection drops. The sticky broadcast delivered at
 * registration only reports the current state and is not a change.
 */
public class WifiStateReceiver extends BroadcastReceiver {
	private final CompleteCallback callback;

	public WifiStateReceiver(CompleteCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without this, registering while Wi-Fi is off would end the session at once.
		if (isInitialStickyBroadcast()) {
			return;
		}
		boolean lost = false;
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			// DISABLING counts too, so the end comes as Wi-Fi starts turning off. ENABLING and
			// UNKNOWN do not count.
			lost = state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED;
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Only DISCONNECTED counts. onComplete can run more than once, for example on
			// DISABLING and then DISABLED.
			lost = info != null && info.getState() == NetworkInfo.State.DISCONNECTED;
		}
		if (lost) {
			callback.onComplete();
		}
	}
}
