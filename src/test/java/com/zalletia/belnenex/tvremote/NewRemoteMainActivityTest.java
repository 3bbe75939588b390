/*
 * Tests NewRemoteMainActivity against BoxStandIn, checking the lines the box logs for key presses,
 * mode switches, pad touches and slides, air-mouse moves and voice. setUp connects the ContextApp
 * singleton, then creates the activity and gives it an accelerometer before setup() runs its
 * lifecycle. Views are driven with BoxLink.touch, performClick or performLongClick, and sensor
 * readings are sent through tilt. Some tests advance the Robolectric main looper so that delayed
 * work such as fading pad marks or key art runs. One test destroys the screen itself, so tearDown
 * checks isDestroyed before taking it down.
 */
package com.zalletia.belnenex.tvremote;

import static com.zalletia.belnenex.main.MainActivityTest.until;
import static com.zalletia.belnenex.tvremote.BoxLink.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.ContextApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import stubs.box.BoxStandIn;

/** R1: NewRemoteMainActivity, opened from the main screen's remote entry, against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewRemoteMainActivityTest {
	private BoxStandIn box;
	private ContextApp app;
	/**
	 * Kept so that tilt can send readings to the sensor the screen registered for.
	 */
	private Sensor accelerometer;
	private ActivityController<NewRemoteMainActivity> controller;
	private NewRemoteMainActivity activity;

	@Before
	public void setUp() throws Exception {
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x10001");
		app = BoxLink.connect(box, "sn=0x10001");
		// as MainActivity's layout_key_mouse entry starts it
		controller = Robolectric.buildActivity(NewRemoteMainActivity.class, new Intent(app, NewRemoteMainActivity.class));
		// get() creates the activity without running onCreate, so the sensor is added before
		// setup() reaches the code that looks it up.
		activity = controller.get();
		accelerometer = BoxLink.addAccelerometer(activity);
		controller.setup();
	}

	@After
	public void tearDown() {
		// finish comes first so that a screen that is still live ends as it would when the user
		// closes it. The destroy step is skipped when a test has already destroyed it.
		activity.finish();
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		app.setConnection(null, null, 0);
		box.stop();
	}

	@Test
	public void keysMouseAndSlideReachTheBox() {
		// The up key is expected as code 19. Down and up are both sent, since a press alone would
		// leave the key held.
		View up = activity.findViewById(R.id.keybutton_up);
		touch(up, MotionEvent.ACTION_DOWN, 5, 5);
		touch(up, MotionEvent.ACTION_UP, 5, 5);
		assertTrue(box.waitFor("TCP KEYEVENT 19", 3000));

		// Switching to mouse mode sends "SWICHEVENT 0". After that, the pad sends TOUCHEVENT and
		// the bottom strip sends SLIDEEVENT; only the start of each line is matched.
		activity.findViewById(R.id.shubiao).performClick();
		assertTrue(box.waitFor("TCP SWICHEVENT 0", 3000));
		touch(activity.findViewById(R.id.touch_pad), MotionEvent.ACTION_DOWN, 40, 30);
		assertTrue(box.waitFor("TCP TOUCHEVENT 0 [={", 3000));
		touch(activity.findViewById(R.id.bottom_panel), MotionEvent.ACTION_DOWN, 40, 10);
		assertTrue(box.waitFor("TCP SLIDEEVENT 0 0 [={", 3000));
	}

	@Test
	public void padMarksAreRemovedOnceTheyFade() {
		activity.findViewById(R.id.shubiao).performClick();
		// Runs what the switch posted before the baseline counts are taken, so views it adds are
		// not counted as marks.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup bottom = activity.findViewById(R.id.bottom_layout);
		ViewGroup right = activity.findViewById(R.id.right_layout);
		int bottomViews = bottom.getChildCount();
		int rightViews = right.getChildCount();
		View strip = activity.findViewById(R.id.bottom_panel);
		touch(strip, MotionEvent.ACTION_DOWN, 10, 10);
		touch(strip, MotionEvent.ACTION_MOVE, 60, 10);
		View side = activity.findViewById(R.id.right_panel);
		touch(side, MotionEvent.ACTION_DOWN, 10, 10);
		touch(side, MotionEvent.ACTION_MOVE, 10, 60);
		touch(activity.findViewById(R.id.touch_pad), MotionEvent.ACTION_DOWN, 40, 30);
		// Both layouts must have gained more views than the thresholds checked here, or there
		// would be nothing to see removed.
		assertTrue(bottom.getChildCount() > bottomViews + 1 && right.getChildCount() > rightViews + 2);
		// One second of looper time lets the fades finish; the counts must then be back exactly at
		// the baseline.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(bottomViews, bottom.getChildCount());
		assertEquals(rightViews, right.getChildCount());
	}

	@Test
	public void keyPressTakenOverByAParentIsReleased() {
		View up = activity.findViewById(R.id.keybutton_up);
		touch(up, MotionEvent.ACTION_DOWN, 5, 5);
		// CANCEL is what a view gets when a parent takes over the gesture. After 150 ms the art
		// must be back to butn_bg_02, the drawable this test treats as released.
		touch(up, MotionEvent.ACTION_CANCEL, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		ImageView art = activity.findViewById(R.id.keyBtbackground);
		assertEquals(R.drawable.butn_bg_02, shadowOf(art.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void okLongPressSendsLongpressAndSwallowsTheRelease() {
		View ok = activity.findViewById(R.id.keybutton_ok);
		touch(ok, MotionEvent.ACTION_DOWN, 5, 5);
		ok.performLongClick();
		touch(ok, MotionEvent.ACTION_UP, 5, 5);
		assertTrue(box.waitFor("TCP KEYEVENT 23 longpress", 3000));
		// A plain up press used as a marker: both go over one TCP connection in order, so once 19
		// is logged, a plain 23 sent on OK's release would already be there.
		View up = activity.findViewById(R.id.keybutton_up);
		touch(up, MotionEvent.ACTION_DOWN, 5, 5);
		touch(up, MotionEvent.ACTION_UP, 5, 5);
		assertTrue(box.waitFor("TCP KEYEVENT 19", 3000));
		assertFalse(box.log().contains("TCP KEYEVENT 23"));
	}

	@Test
	public void airMouseKeepsNoUpStateAfterTheClick() throws Exception {
		// Two tilts, a tap on the pad, then two more tilts. Exactly one air line may end in " 1",
		// and the last must end in " -1", so moves after the click carry no leftover up state.
		activity.findViewById(R.id.button_airmouse).performClick();
		tilt(2f);
		tilt(4f);
		assertTrue(box.waitFor("TCP AIRMOUSEEVNET", 3000));
		View pad = activity.findViewById(R.id.full_touchPad_mouse);
		touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
		touch(pad, MotionEvent.ACTION_UP, 10, 10);
		tilt(6f);
		tilt(8f);
		assertTrue(box.waitFor("TCP AIRMOUSEEVNET", 3000));
		// Lets trailing air-mouse lines land before the log is read.
		Thread.sleep(300);
		List<String> air = box.log().stream().filter(l -> l.startsWith("TCP AIRMOUSEEVNET"))
				.collect(Collectors.toList());
		assertEquals("one click up, then moves", 1, air.stream().filter(l -> l.endsWith(" 1")).count());
		assertTrue(air.get(air.size() - 1), air.get(air.size() - 1).endsWith(" -1"));

		// Returning to key mode must turn the mouse off on the box.
		activity.findViewById(R.id.anjian).performClick();
		assertTrue(box.waitFor("TCP MOUSEENABLEEVENT 0", 3000));
	}

	private void tilt(float x) throws InterruptedException {
		// Keeps at least 3 ms between the nanoTime stamps of successive readings. x and y take the
		// same value, and z stays at 9.8.
		Thread.sleep(3);
		BoxLink.sense(activity, accelerometer, System.nanoTime(), x, x, 9.8f);
	}

	@Test
	public void voiceKeyStreamsTheMicrophoneWhilePressed() {
		// Permission is granted before the press. The start command, audio on the speaker port set
		// by BoxLink.connect, and the stop on release are all expected.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		View voice = activity.findViewById(R.id.btn_remote_panel_voice);
		touch(voice, MotionEvent.ACTION_DOWN, 5, 5);
		assertTrue(box.waitFor("TCP STARTIFLYTEKVOICE belnenex", 3000));
		assertTrue(box.waitFor("SPEAKER pcm", 3000));
		touch(voice, MotionEvent.ACTION_UP, 5, 5);
		assertTrue(box.waitFor("TCP STOPIFLYTEKVOICE belnenex", 3000));
	}

	@Test
	public void voiceWithMicrophoneRefusedSaysSoAndSendsNothing() {
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		touch(activity.findViewById(R.id.btn_remote_panel_voice), MotionEvent.ACTION_DOWN, 5, 5);
		// Robolectric does not call back on its own, so the denied result is delivered by hand
		// with request code 6.
		activity.onRequestPermissionsResult(6, new String[] {Manifest.permission.RECORD_AUDIO},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.audio_permission_deny),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(box.waitFor("STARTIFLYTEKVOICE", 300));
	}

	@Test
	public void keyboardListenerStopsWhenTheSystemDestroysTheScreen() throws Exception {
		// The screen is destroyed before the command arrives; no activity may be started within 1
		// s.
		controller.pause().stop().destroy();
		box.showKeyboard();
		assertFalse(until(() -> shadowOf(activity).peekNextStartedActivity() != null, 1000));
	}

	@Test
	public void boxKeyboardCommandOpensTheKeyboardScreen() throws Exception {
		// The same command with a live screen must start KeyboardActivity within 3 s.
		box.showKeyboard();
		assertTrue(until(() -> {
			Intent next = shadowOf(activity).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(KeyboardActivity.class.getName());
		}, 3000));
	}
}
