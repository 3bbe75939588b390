package com.zalletia.belnenex.wifi;

import static com.zalletia.belnenex.main.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.AutoConnectWifiActivity;
import com.zalletia.belnenex.ContextApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import stubs.box.BoxStandIn;

/**
 * M12: AutoConnectWifiActivity puts the box stand-in on a network from Robolectric's scan results,
 * joins the phone to it and finds the box again.
 * The app binds UDP 48689 on the wildcard address without SO_REUSEADDR, so it can't bind while the
 * stand-in (same machine) holds 48689: the tests stop the box once it has left for the new network,
 * and in the first test its discovery answer is then sent by the test, in the stand-in's format,
 * from 127.0.0.2 (the box's address) to the app's real socket.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectWifiActivityTest {
	private static final String HOME_BSSID = "02:00:00:00:00:01";
	private static final String BOX_AP_BSSID = "02:00:00:00:00:03";
	private BoxStandIn box;
	private ContextApp app;
	private WifiManager wifi;
	private ActivityController<AutoConnectWifiActivity> screen;

	@Before
	public void setUp() throws Exception {
		// The property is set for each test and cleared in tearDown, so it does not outlast the
		// test.
		System.setProperty("belnenex.broadcast", BoxStandIn.BROADCAST_HOST);
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x10004");
		app = ContextApp.getInstance();
		// The 1 s timeout makes setUp fail quickly if the box is not listening.
		Socket s = new Socket();
		s.connect(new InetSocketAddress(box.host(), box.tcpPort()), 1000);
		app.setConnectionWithDevice(s, box.host(), "Box1", box.tcpPort());
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Box1 is the strongest network but is the box's own hotspot, so it is not listed. HomeNet
		// (-50) must come before Cafe (-70).
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:02", "[ESS]", -70, 2437),
				ShadowScanResult.newInstance("HomeNet", HOME_BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2412),
				ShadowScanResult.newInstance("Box1", BOX_AP_BSSID, "[ESS]", -40, 2462)));
	}

	@After
	public void tearDown() {
		if (screen != null) {
			screen.destroy(); // ends the screen's search, so a failure doesn't hold up the next test
		}
		box.stop();
		System.clearProperty("belnenex.broadcast");
	}

	/**
	 * Waits for WifiHelper's join (ShadowWifiManager.reconnect puts the enabled network into the
	 * connection info), then brings the link up; returns the network that WifiHelper enabled.
	 */
	private WifiConfiguration phoneJoins(String ssid) throws Exception {
		// WifiInfo gives the SSID in double quotes.
		assertTrue("phone joins", until(() -> ("\"" + ssid + "\"").equals(wifi.getConnectionInfo().getSSID()), 5000));
		WifiInfo info = wifi.getConnectionInfo();
		// COMPLETED and the phone's address make the joined link look up to the app.
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName(BoxStandIn.PHONE_HOST));
		// first is the network id of the last enabled network.
		return shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
	}

	@Test
	public void passwordNetworkPutsBoxOnItAndFindsItAgain() throws Exception {
		screen = Robolectric.buildActivity(AutoConnectWifiActivity.class, new Intent()).setup();
		AutoConnectWifiActivity activity = screen.get();
		ListView list = activity.findViewById(R.id.accesspointslist);
		assertEquals("the box's own hotspot is not offered", 2, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("strongest first", "HomeNet", ((TextView) item.findViewById(R.id.name)).getText().toString());
		item.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("secret123");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The box must be handed the chosen network's BSSID, password and SSID.
		assertTrue(box.log().toString(), box.waitFor("TCP ControlWifi " + HOME_BSSID + " secret123 HomeNet 0 0", 5000));
		WifiConfiguration joined = phoneJoins("HomeNet");
		assertEquals("\"HomeNet\"", joined.SSID);
		assertEquals("\"secret123\"", joined.preSharedKey);
		box.stop(); // it leaves for HomeNet, freeing UDP 48689 on this machine

		// The answer is colon-separated as the box sends it: fixed prefix, name, TCP port, speaker
		// port, 0, features.
		byte[] answer = ("ECloudBox516:Box1:" + box.tcpPort() + ":" + box.speakerPort() + ":0:sn=0x10004").getBytes();
		// The socket is bound to the box's address on any port, so the answer comes from where the
		// box was.
		try (DatagramSocket boxOnHomeNet = new DatagramSocket(new InetSocketAddress(box.host(), 0))) {
			DatagramPacket p = new DatagramPacket(answer, answer.length,
					new InetSocketAddress(BoxStandIn.PHONE_HOST, BoxStandIn.DISCOVERY_PORT));
			// The answer is sent again on every poll, because until the app's search binds 48689 a
			// datagram to it is dropped.
			assertTrue("box found again", until(() -> {
				try {
					boxOnHomeNet.send(p);
				} catch (Exception e) {
				}
				return activity.isFinishing();
			}, 10000));
		}
		// The found box comes back as the result: address, TCP port, name and speaker port.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(box.host(), result.getStringExtra("deviceIp"));
		assertEquals(box.tcpPort(), result.getIntExtra("devicePort", 0));
		assertEquals("Box1", result.getStringExtra("deviceName"));
		assertEquals(box.speakerPort(), result.getIntExtra("speakerPort", 0));
		assertEquals("password kept under the BSSID", "secret123",
				PreferenceManager.getDefaultSharedPreferences(activity).getString(HOME_BSSID, null));
	}

	/**
	 * The box's hotspot: open_ap (hidden by the code, as MainActivity's wifi_setting is) sends
	 * OpenWifiAP, the phone joins the box's open network, and when no box answers the screen says so.
	 */
	@Test
	public void boxHotspotWithNoAnswerEndsWithNoDevices() throws Exception {
		screen = Robolectric.buildActivity(AutoConnectWifiActivity.class, new Intent()).setup();
		AutoConnectWifiActivity activity = screen.get();
		activity.findViewById(R.id.open_ap).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// OpenWifiAP comes first, then ControlWifi naming the box's own hotspot.
		assertTrue(box.log().toString(), box.waitFor("TCP OpenWifiAP 1", 5000));
		assertTrue(box.log().toString(), box.waitFor("TCP ControlWifi " + BOX_AP_BSSID, 5000));
		WifiConfiguration joined = phoneJoins("Box1");
		assertEquals("\"Box1\"", joined.SSID);
		assertTrue("open network", joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		box.stop();

		// The wait is long enough for the search to run out with no answer. RESULT_FIRST_USER and
		// the nodevices toast mark that it gave up.
		assertTrue("gives up", until(activity::isFinishing, 45000));
		assertTrue("the join was seen before the search", PreferenceManager.getDefaultSharedPreferences(activity)
				.contains(BOX_AP_BSSID));
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
		assertEquals(activity.getString(R.string.nodevices), ShadowToast.getTextOfLatestToast());
	}

	private static boolean free(int udpPort) {
		// Binding succeeds only if nothing holds the port, and the socket is closed at once.
		try (DatagramSocket s = new DatagramSocket(udpPort)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Leaving the screen while it searches for the box frees UDP 48689 for the next search. */
	@Test
	public void leavingDuringTheSearchFreesItsPort() throws Exception {
		screen = Robolectric.buildActivity(AutoConnectWifiActivity.class, new Intent()).setup();
		screen.get().findViewById(R.id.open_ap).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		phoneJoins("Box1");
		box.stop();
		// A held port shows the search is running. Destroying the screen must then release it
		// within 5 s.
		assertTrue("searching", until(() -> !free(BoxStandIn.DISCOVERY_PORT), 10000));
		screen.destroy();
		screen = null;
		assertTrue("freed", until(() -> free(BoxStandIn.DISCOVERY_PORT), 5000));
	}
}
