/*
 * Starts UploadActivity with the server's port and checks the address it shows. With Wi-Fi on
 * loopback, the text holds an http address whose root page has an upload form, and the back button
 * finishes the activity. With no Wi-Fi address, the activity finishes at once and shows the
 * snapstop string as a toast. Requests reuse FileServerTest's open and read helpers.
 */
package com.zalletia.belnenex.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.UploadActivity;
import com.zalletia.belnenex.WebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** M4: UploadActivity, started as MainActivity's ll_file_share starts it, shows the server's address. */
@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {
	private ServiceController<WebServer> controller;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
	}

	private static Intent intent(Application app) {
		Intent intent = new Intent(app, UploadActivity.class);
		// The port is passed as a String extra, not an int.
		intent.putExtra("port", String.valueOf(((ContextApp) app).getHttpPort()));
		return intent;
	}

	@Test
	public void showsAddressThatABrowserOpens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// A loopback address makes the shown URL reachable from the test itself.
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		controller = Robolectric.buildService(WebServer.class).create();

		UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, intent(app)).setup().get();
		String text = ((TextView) activity.findViewById(R.id.textip)).getText().toString();
		Matcher m = Pattern.compile("http://\\S+").matcher(text);
		assertTrue(text, m.find());
		// The expected address is host plus port, with no trailing path.
		assertEquals("http://127.0.0.1:" + ((ContextApp) app).getHttpPort(), m.group());

		HttpURLConnection c = FileServerTest.open(m.group() + "/");
		assertEquals(200, c.getResponseCode());
		// The upload form is recognized by its multipart/form-data encoding.
		assertTrue(FileServerTest.read(c).contains("multipart/form-data"));

		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutWifiAddressItClosesWithATip() {
		Application app = RuntimeEnvironment.getApplication();
		// No connection info is set in this test, so the activity has no address to show.
		UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, intent(app)).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(app.getString(R.string.snapstop), ShadowToast.getTextOfLatestToast());
	}
}
