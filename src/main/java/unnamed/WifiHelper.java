/*
 * Builds a WifiConfiguration whose key fields match the security read from a ScanResult, adds it,
 * saves the configurations and enables it. Saved configurations are sorted into the same four
 * security strings, so they can be matched to a scan result or counted as open networks and
 * pruned.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Joins the phone to an access point: works out its security from the scan result, finds a saved
 * configuration for it, and adds and enables a new one.
 */
public class WifiHelper {
	public static final SecurityHelper securityHelper = new SecurityHelper();

	public static class SecurityHelper {
		public static final String OPEN = "Open";
		public static final String WEP = "WEP";
		public static final String PSK = "WPA-PSK";
		public static final String EAP = "WPA-EAP";

		/**
		 * WEP is tested before PSK, and PSK before EAP, so "[WPA2-PSK-CCMP][ESS]" gives WPA-PSK;
		 * null or empty capabilities give Open.
		 */
		public String getSecurityType(ScanResult result) {
			String cap = result.capabilities == null ? "" : result.capabilities;
			if (cap.contains("WEP")) {
				return WEP;
			} else if (cap.contains("PSK")) {
				return PSK;
			} else if (cap.contains("EAP")) {
				return EAP;
			}
			return OPEN;
		}

		public boolean isOpen(String security) {
			return OPEN.equals(security);
		}

		String getSecurityType(WifiConfiguration config) {
			if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
				return PSK;
			} else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
				return EAP;
			}
			// Without WPA key management, a first WEP key that is set is what marks a saved
			// configuration as WEP.
			return config.wepKeys[0] != null ? WEP : OPEN;
		}
	}

	private static String quote(String s) {
		// Saved SSIDs and key strings are held with double quotes, so "Home" is compared and
		// stored as "\"Home\"".
		return "\"" + s + "\"";
	}

	public static WifiConfiguration findConfiguration(WifiManager wifiManager, ScanResult result, String security) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Both the quoted SSID and the security type must match, so a network of the same
				// name but different security is not returned.
				if (quote(result.SSID).equals(config.SSID) && security.equals(securityHelper.getSecurityType(config))) {
					return config;
				}
			}
		}
		return null;
	}

	/** Keeps at most max saved open networks, dropping those of lowest priority first. */
	private static void removeExcessOpenNetworks(WifiManager wifiManager, int max) {
		List<WifiConfiguration> open = new ArrayList<WifiConfiguration>();
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (securityHelper.isOpen(securityHelper.getSecurityType(config))) {
					open.add(config);
				}
			}
		}
		Collections.sort(open, new Comparator<WifiConfiguration>() {
			public int compare(WifiConfiguration a, WifiConfiguration b) {
				// Ascending priority puts the lowest first, and those are removed first.
				return a.priority - b.priority;
			}
		});
		// With 5 saved open networks and max 2, i runs from 0 to 2 and removes the 3 of lowest
		// priority; a negative max counts as 0.
		for (int i = 0; i < open.size() - Math.max(max, 0); i++) {
			wifiManager.removeNetwork(open.get(i).networkId);
		}
	}

	/**
	 * Adds a configuration for the access point with the password (null for an open one) and
	 * connects to it. For an open one, at most numOpenNetworksKept open networks stay saved.
	 */
	public static boolean connect(Context context, WifiManager wifiManager, ScanResult result, String password,
			int numOpenNetworksKept) {
		String security = securityHelper.getSecurityType(result);
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = quote(result.SSID);
		if (SecurityHelper.WEP.equals(security)) {
			config.wepKeys[0] = quote(password);
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else if (SecurityHelper.PSK.equals(security)) {
			config.preSharedKey = quote(password);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else if (SecurityHelper.EAP.equals(security)) {
			config.enterpriseConfig.setPassword(password);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			// One less than numOpenNetworksKept leaves room for the network being added: with 3,
			// at most 2 old open ones stay, making 3 after the add.
			removeExcessOpenNetworks(wifiManager, numOpenNetworksKept - 1);
		}
		int id = wifiManager.addNetwork(config);
		// addNetwork returns -1 when the configuration is rejected.
		if (id == -1) {
			return false;
		}
		wifiManager.saveConfiguration();
		// Because of &&, reconnect runs only if enableNetwork succeeded; true asks the system to
		// disable the other networks.
		return wifiManager.enableNetwork(id, true) && wifiManager.reconnect();
	}
}
