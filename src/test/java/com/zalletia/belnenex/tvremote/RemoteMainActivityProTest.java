/*
 * Tests RemoteMainActivityPro started with the startMirror extra, against BoxStandIn: it shows a
 * frame from the box, reports the accelerometer over UDP, and sends Enter exactly once. Drawing is
 * covered through the pen button, strokes, the pen style dialog (which needs overlay permission)
 * and the eraser. The TV screenshot is expected to be saved and shared, and a failure toast to
 * appear when the box is gone. setUp adds the accelerometer between get() and setup(), so the
 * screen finds it. Tests may finish or destroy the screen themselves, so tearDown checks each step
 * before doing it.
 */
package com.zalletia.belnenex.tvremote;

import static com.zalletia.belnenex.main.MainActivityTest.until;
import static com.zalletia.belnenex.tvremote.BoxLink.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.main.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.box.BoxStandIn;

/** R4: the Pro mirror (MainActivity's choice when isProVersion()): drawing, clearing and the TV screenshot. */
@RunWith(RobolectricTestRunner.class)
public class RemoteMainActivityProTest {
	private BoxStandIn box;
	private ContextApp app;
	private ActivityController<RemoteMainActivityPro> controller;
	private RemoteMainActivityPro activity;
	private Sensor accelerometer;

	@Before
	public void setUp() throws Exception {
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x10001");
		app = BoxLink.connect(box, "sn=0x10001");
		controller = Robolectric.buildActivity(RemoteMainActivityPro.class,
				new Intent(app, RemoteMainActivityPro.class).putExtra("startMirror", true));
		activity = controller.get();
		accelerometer = BoxLink.addAccelerometer(activity);
		controller.setup();
	}

	@After
	public void tearDown() {
		// Both steps are guarded because a test may already have finished or destroyed the screen.
		if (!activity.isFinishing()) {
			activity.finish();
		}
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		app.setConnection(null, null, 0);
		box.stop();
	}

	@Test
	public void showsTheTvScreenAndSendsTheAccelerometer() throws Exception {
		ImageView screen = activity.findViewById(R.id.full_touchPad_mouse);
		// A BitmapDrawable only appears once a frame has been received and shown.
		assertTrue(until(() -> screen.getDrawable() instanceof BitmapDrawable, 5000));
		assertTrue(box.waitFor("UDP12305 258 accelerometer on", 3000));
		// Timestamp 1 and the three values must reach the box as "sensor 1 0.5 1.0 9.0", in that
		// order.
		BoxLink.sense(activity, accelerometer, 1, 0.5f, 1f, 9f);
		assertTrue(box.waitFor("UDP12305 257 sensor 1 0.5 1.0 9.0", 3000));
		// Tearing the screen down must turn the sensor stream off on the box.
		controller.pause().stop().destroy();
		assertTrue(box.waitFor("UDP12305 259 accelerometer off", 3000));
	}

	@Test
	public void enterOnTheKeyboardReachesTheBoxOnce() throws Exception {
		// enterCount counts every 66 that arrives within 300 ms of the first, so a doubled key
		// would give 2.
		assertEquals(1, BoxLink.enterCount(activity, box));
	}

	@Test
	public void reconnectToABoxThatDoesNotAnswerSaysSo() {
		// Request code 20 with an address and port the test expects no box to answer on; the
		// screen must show device_failed.
		activity.onActivityResult(20, Activity.RESULT_OK,
				new Intent().putExtra("deviceIp", "127.0.0.3").putExtra("devicePort", 1));
		assertEquals(activity.getString(R.string.device_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void strokesAndPenChoicesReachTheBox() {
		// The first pen click turns drawing on ("DRAW 1"). A down, move and up stroke must give
		// PAINT_MSG 0 and 1 lines, with the points 10,20 then 30,40 then 50,60 in order, and no
		// MIRRORTOUCHEVENT, so strokes are not passed through as touches.
		activity.findViewById(R.id.btn_pen).performClick();
		assertTrue(box.waitFor("TCP DRAW 1", 3000));
		View paint = activity.findViewById(R.id.my_paint_view);
		touch(paint, MotionEvent.ACTION_DOWN, 10, 20);
		touch(paint, MotionEvent.ACTION_MOVE, 30, 40);
		touch(paint, MotionEvent.ACTION_UP, 50, 60);
		assertTrue(box.waitFor("TCP PAINT_MSG 0 ", 3000));
		assertTrue(box.waitFor("TCP PAINT_MSG 1 ", 3000));
		assertTrue(box.waitFor(", 10.0, 20.0, 30.0, 40.0, 50.0, 60.0]", 3000));
		assertTrue(box.log().stream().noneMatch(l -> l.startsWith("TCP MIRRORTOUCHEVENT")));

		// With overlay permission, a second pen click opens the style dialog. Java concatenates
		// the int 0xFF00C853 as -16725933, which is the text the box must log.
		shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
		activity.findViewById(R.id.btn_pen).performClick();
		Dialog pens = ShadowDialog.getLatestDialog();
		assertTrue(pens.isShowing());
		pens.findViewById(R.id.bcb_back_color_02).performClick();
		assertTrue(box.waitFor("TCP PEN_STYLE 0 " + 0xFF00C853, 3000));
		assertTrue(pens.findViewById(R.id.bcb_back_color_02).isSelected());

		// The clear line is awaited while a ServiceHost is serving, and the host is stopped after
		// it.
		activity.findViewById(R.id.btn_eraser).performClick();
		ServiceHost host = new ServiceHost();
		host.serve();
		assertTrue(box.waitFor("TCP CLEAR true", 3000));
		host.stop();
	}

	@Test
	public void penSettingsWithoutOverlayPermissionGoToTheSystemPage() {
		// With no overlay permission granted, the second click must open the system overlay
		// settings page instead of the dialog.
		activity.findViewById(R.id.btn_pen).performClick();
		activity.findViewById(R.id.btn_pen).performClick();
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
	}

	@Test
	public void screenshotOfTheTvIsSavedAndShared() throws Exception {
		// The toast text is used as the saved file's path. The file must be over 2800 bytes, and
		// confirming must start a chooser that wraps ACTION_SEND with that file's URI.
		activity.findViewById(R.id.btn_capture).performClick();
		assertTrue(until(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
		File shot = new File(ShadowToast.getTextOfLatestToast());
		assertTrue(shot.length() > 2800);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(shot), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void screenshotWithNoAnswerFromTheBoxFails() throws Exception {
		// With the box stopped before the click, the capture_failed toast must appear within 6 s.
		box.stop();
		activity.findViewById(R.id.btn_capture).performClick();
		String failed = activity.getString(R.string.capture_failed);
		assertTrue(until(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 6000));
	}
}
