package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** Network state of the phone. */
public class NetworkUtil {
	/** True when some network (Wi-Fi, mobile, ...) is connected. */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service counts as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when the phone's Wi-Fi hotspot is on (WifiManager's hidden isWifiApEnabled). */
	public static boolean isApEnabled(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The method is not public API, so it is looked up by reflection. Any failure,
			// including a missing method or a null result, counts as off.
			return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wm);
		} catch (Throwable e) {
			return false;
		}
	}

	/** The first IPv4 address of an interface that is up and not loopback, or null. */
	public static String getLocalIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Interfaces come in the order the system lists them, so with several up, that
				// order decides which address wins.
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
						return a.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any error also gives null.
			e.printStackTrace();
		}
		return null;
	}
}
