/*
 * Tests RemoteMainActivity opened with startMirror and features "sn=0x1". It must ask the box for
 * the screen over UDP and show a 640-pixel-wide frame, and map a touch on it to TV coordinates. It
 * is also tested on keys, closing, a failed reconnect, the accelerometer stream, and the box's
 * keyboard command focusing a field that types to the TV. Each test runs on its own box and
 * ContextApp connection, which tearDown releases.
 */
package com.zalletia.belnenex.tvremote;

import static com.zalletia.belnenex.main.MainActivityTest.until;
import static com.zalletia.belnenex.tvremote.BoxLink.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import stubs.box.BoxStandIn;

/** R3: the TV screen on the phone (RemoteMainActivity, as the main screen's mirror entry opens it). */
@RunWith(RobolectricTestRunner.class)
public class RemoteMainActivityTest {
	private BoxStandIn box;
	private ContextApp app;
	private Sensor accelerometer;
	private ActivityController<RemoteMainActivity> controller;
	private RemoteMainActivity activity;

	@Before
	public void setUp() throws Exception {
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x1");
		app = BoxLink.connect(box, "sn=0x1");
		controller = Robolectric.buildActivity(RemoteMainActivity.class,
				new Intent(app, RemoteMainActivity.class).putExtra("startMirror", true));
		activity = controller.get();
		accelerometer = BoxLink.addAccelerometer(activity);
		controller.setup();
	}

	@After
	public void tearDown() {
		// The accelerometer test destroys the screen itself, so finishing and destroying are
		// skipped once that has happened.
		if (!activity.isDestroyed()) {
			activity.finish();
			controller.pause().stop().destroy();
		}
		app.setConnection(null, null, 0);
		box.stop();
	}

	@Test
	public void showsTheTvScreenAndSendsTouchesAndKeys() throws Exception {
		ImageView screen = activity.findViewById(R.id.full_touchPad_mouse);
		assertTrue(box.waitFor("UDP48689 getScreenCap", 3000));
		// Only a frame 640 pixels wide counts as the box's picture having been decoded and shown.
		assertTrue("a frame from the box is shown", until(() -> screen.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) screen.getDrawable()).getBitmap().getWidth() == 640, 5000));

		assertTrue(box.waitFor("TCP SWICHEVENT 1", 3000));
		// The centre of the view must map to the centre of the 1280x720 picture: 1280 / 2 = 640
		// and 720 / 2 = 360, within 2 and 4.
		touch(screen, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f);
		// the touch is mapped to the letterboxed TV picture (1280x720)
		assertTrue(box.waitFor("TCP MIRRORTOUCHEVENT 0 [={", 3000));
		String line = box.log().stream().filter(l -> l.startsWith("TCP MIRRORTOUCHEVENT 0")).findFirst().get();
		// Takes the text between the braces and splits it at commas into x and y.
		String[] xy = line.replaceAll(".*\\{(.*)\\}.*", "$1").split(",");
		assertEquals(line, 640, Float.parseFloat(xy[0]), 2);
		assertEquals(line, 360, Float.parseFloat(xy[1]), 4);
		activity.findViewById(R.id.ib_remote_home).performClick();
		assertTrue(box.waitFor("TCP KEYEVENT 3", 3000));

		// Close must finish the screen. "MOUSEENABLEEVENT 0" must appear exactly twice in the log
		// over the whole test.
		activity.findViewById(R.id.ib_remote_close).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(2, box.log().stream().filter(l -> l.equals("TCP MOUSEENABLEEVENT 0")).count());
	}

	@Test
	public void reconnectToABoxThatDoesNotAnswerSaysSo() {
		activity.onActivityResult(20, Activity.RESULT_OK,
				new Intent().putExtra("deviceIp", "127.0.0.3").putExtra("devicePort", 1));
		assertEquals(activity.getString(R.string.device_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accelerometerDataGoesToTheBoxWhileOpen() {
		assertTrue(box.waitFor("UDP12305 258 accelerometer on", 3000));
		// Timestamp 1 with values 1.5, -2 and 9.5 must be logged as floats: "1 1.5 -2.0 9.5".
		BoxLink.sense(activity, accelerometer, 1, 1.5f, -2f, 9.5f);
		assertTrue(box.waitFor("UDP12305 257 sensor 1 1.5 -2.0 9.5", 3000));
		controller.pause().stop().destroy();
		assertTrue(box.waitFor("UDP12305 259 accelerometer off", 3000));
	}

	@Test
	public void boxKeyboardCommandLetsThePhoneTypeOnTheTv() throws Exception {
		FadingTextView field = activity.findViewById(R.id.pesudo_edittest);
		// The command must focus the field. Text committed on it must then go out as on the
		// keyboard screen, first with a leading 1 and then with 0, followed by one Enter.
		box.showKeyboard();
		assertTrue(until(field::isFocused, 3000));
		field.onCreateInputConnection(new EditorInfo()).commitText("tv", 1);
		assertTrue(box.waitFor("TCP CONTENT 1 0 tv", 3000));
		assertTrue(box.waitFor("TCP CONTENT 0 0 tv", 3000));
		assertEquals(1, BoxLink.enterCount(activity, box));
	}
}
