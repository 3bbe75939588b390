/*
 * Joins a Wi-Fi network given as a BSSID, password and SSID. It builds an open, WEP or PSK
 * WifiConfiguration, adds and enables it through WifiManager, then waits on broadcasts for the
 * outcome. connectWifi sets connecting and registers wifiReceiver. The receiver treats a
 * supplicant error as failure: it shows a toast and removes the network. A CONNECTED wifi state on
 * the configured BSSID counts as success: it shows a toast with the SSID and notifies the
 * Interceptor. Either outcome unregisters the receiver, clears connecting and dismisses the
 * progress dialog shown during the attempt.
 */
package com.zalletia.belnenex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.belnenex.cvte.client.R;

import java.util.ArrayList;

public class AutoConnectWifi {
	private WifiManager wifiManager;
	private ProgressDialog progressDialog;
	/**
	 * Configuration of the current attempt. The receiver compares its BSSID with the connected one
	 * and adds it again when the supplicant connection changes.
	 */
	WifiConfiguration config;
	private String password = "";
	/**
	 * Text of the toast shown when the supplicant reports an error.
	 */
	private String errorMessage;
	private String connectedPrefix;
	/**
	 * Success and error handling in the receiver ignore broadcasts while this is false.
	 */
	private boolean connecting;
	private Context context;
	private IntentFilter intentFilter;
	/**
	 * Id from the latest addNetwork; this network is removed from the saved list on a supplicant
	 * error.
	 */
	private int networkId;
	private Interceptor interceptor;

	public AutoConnectWifi(Context context, ProgressDialog progressDialog) {
		this.context = context;
		this.progressDialog = progressDialog;
		connectedPrefix = this.context.getResources().getString(
				R.string.wificonnected);
		connecting = false;
		wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	private static boolean isWepHexKey(String password) {
		int len = password.length();
		// Lengths of 10, 26 and 58 hex digits are taken as raw WEP keys and stored unquoted. Any
		// other key is quoted as an ASCII passphrase in connectWifi.
		return (len == 10 || len == 26 || len == 58) && isHexString(password);
	}

	private static boolean isHexString(String s) {
		for (int i = s.length() - 1; i >= 0; i--) {
			final char c = s.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
				return false;
			}
		}
		return true;
	}

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (intent.getAction().equals(
					WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				// Only an error extra during an active attempt counts as failure. Other supplicant
				// state changes return here and leave the dialog up.
				if (!intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR) || !connecting) {
					return;
				}
				Toast.makeText(AutoConnectWifi.this.context, errorMessage,
						Toast.LENGTH_SHORT).show();
				wifiManager.removeNetwork(networkId);
				AutoConnectWifi.this.context.unregisterReceiver(wifiReceiver);
				connecting = false;
			} else {
				intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
				ConnectivityManager conManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifiInfo = conManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo.State wifistate = wifiInfo.getState();
				WifiInfo info = wifiManager.getConnectionInfo();

				if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
					// While wifi is not yet connected, a supplicant connection change adds and
					// enables the saved configuration again, which replaces networkId.
					if (wifistate != NetworkInfo.State.CONNECTED) {
						enableConfiguration(config);
					}
				}
				// only the configured access point counts as a successful connection
				if (NetworkInfo.State.CONNECTED != wifistate
						|| !connecting
						|| info.getBSSID() == null
						|| !info.getBSSID().equals(
								config.BSSID)) {
					return;
				}
				if (info.getSSID() != null) {
					Toast.makeText(AutoConnectWifi.this.context,
							connectedPrefix + info.getSSID(), Toast.LENGTH_SHORT)
							.show();
				}
				AutoConnectWifi.this.context.unregisterReceiver(wifiReceiver);
				connecting = false;
				if (interceptor != null) {
					interceptor.onConnected();
				}
			}
			// Reached only after a handled failure or success; every other broadcast returns
			// earlier.
			dismissProgress();
		}

	};

	void showProgress() {
		if (progressDialog != null) {
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
	}

	void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			Log.e("janedoe", "dissmiss the progress");
		}
	}

	/**
	 * A null configuration does nothing.
	 */
	public void enableConfiguration(WifiConfiguration wificonfig) {
		if (wificonfig != null) {
			// Stores the id returned by addNetwork back into the configuration and networkId so
			// that enableNetwork targets the entry just added and a failure removes that entry.
			networkId = wificonfig.networkId = wifiManager.addNetwork(wificonfig);
			wifiManager.enableNetwork(wificonfig.networkId, true);
		}
	}

	/**
	 * wifiInfo must hold the BSSID, password and SSID at indices 0, 1 and 2. open selects an open
	 * network; otherwise wep selects WEP and its absence selects a PSK network.
	 */
	public void connectWifi(ArrayList<String> wifiInfo, boolean open,
			boolean wep) {
		String bssid = wifiInfo.get(0);
		password = wifiInfo.get(1);
		String wifiname = wifiInfo.get(2);

		// The open path shows the dialog before adding the network, whereas the secured paths show
		// it after registering the receiver.
		if (open) {
			config = new WifiConfiguration();
			// WifiConfiguration expects the SSID wrapped in double quotes, and the BSSID ties the
			// attempt to one access point.
			config.SSID = "\"" + wifiname + "\"";
			config.BSSID = bssid;
			config.status = WifiConfiguration.Status.ENABLED;
			config.priority = 1;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

			showProgress();
			networkId = wifiManager.addNetwork(config);
			wifiManager.enableNetwork(networkId, true);

			context.registerReceiver(wifiReceiver, intentFilter);
			connecting = true;
		} else {
			config = new WifiConfiguration();
			config.SSID = "\"" + wifiname + "\"";
			config.BSSID = bssid;
			if (wep) {
				if (isWepHexKey(password)) {
					Log.d("xxx", "HEX = True!");
					config.wepKeys[0] = password;
				} else {
					Log.d("xxx", "HEX = False!");
					config.wepKeys[0] = "\"" + password + "\"";
				}
				config.wepTxKeyIndex = 0;
				config.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.WEP40);
				config.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.WEP104);
				config.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.SHARED);
				config.priority = 1;

			} else {
				// A PSK password that is null or shorter than 8 characters is rejected with a
				// toast before any network is added or the receiver is registered.
				if ((password != null && password.length() < 8)
						|| password == null) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.wifidisconnected3),
							Toast.LENGTH_SHORT).show();
					return;
				}
				config.preSharedKey = "\"" + password + "\"";
			}
			enableConfiguration(config);

			context.registerReceiver(wifiReceiver, intentFilter);
			connecting = true;
			showProgress();
		}
	}

	/**
	 * Optional; with no interceptor set, a successful connection only shows the toast.
	 */
	public void setInterceptor(Interceptor interceptor) {
		this.interceptor = interceptor;
	}

	public interface Interceptor {
		public boolean onConnected();

		public boolean onFailed();
	}

}
