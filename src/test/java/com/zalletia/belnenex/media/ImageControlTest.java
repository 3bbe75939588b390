/*
 * Drives the ImageControl photo remote against a BoxStandIn reached through a real socket from
 * MediaLink.connect, with three small JPEGs in Pictures/trip as the playlist. Each test opens one
 * file through open(), which builds the screen as MainActivity does for a grid tap. It then acts
 * on buttons, gestures or the box side and reads the box's log for the messages that should, or
 * should not, have gone out. Every wait goes through MediaLink, which runs the main looper and
 * moves its clock while the socket threads answer in real time. tearDown finishes whatever screen
 * open() left in the field, then stops the box.
 */
package com.zalletia.belnenex.media;

import static com.zalletia.belnenex.media.MediaLink.count;
import static com.zalletia.belnenex.media.MediaLink.enc;
import static com.zalletia.belnenex.media.MediaLink.logged;
import static com.zalletia.belnenex.media.MediaLink.pass;
import static com.zalletia.belnenex.media.MediaLink.touch;
import static com.zalletia.belnenex.media.MediaLink.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.cvte.client.R;
import com.belnenex.util.ClickUtil;
import com.belnenex.util.GestureUtil;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.ImageControl;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.MyGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import stubs.box.BoxStandIn;

/** M6: the photo remote sends the box its ImageControl messages and follows its imagecurrentpos answers. */
@RunWith(RobolectricTestRunner.class)
public class ImageControlTest {
	private BoxStandIn box;
	/**
	 * Set only by open(). It stays null if a test fails before opening, and MediaLink.disconnect
	 * then skips the screen.
	 */
	private ActivityController<ImageControl> screen;
	private ContextApp app;
	/**
	 * Written anew in each setUp. open() lists them in this order, so a has no neighbour before
	 * it, b has both and c has none after it.
	 */
	private File a, b, c;

	@Before
	public void setUp() throws Exception {
		// the click and fling guards keep wall times, but each test's clock starts anew
		ReflectionHelpers.setStaticField(ClickUtil.class, "lastClickTime", 0L);
		ReflectionHelpers.setStaticField(GestureUtil.class, "lastFlingTime", 0L);
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x0000");
		app = MediaLink.connect(box);
		File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/trip");
		a = jpeg(new File(dir, "a.jpg"));
		b = jpeg(new File(dir, "b.jpg"));
		c = jpeg(new File(dir, "c.jpg"));
	}

	@After
	public void tearDown() {
		MediaLink.disconnect(screen, box);
	}

	/**
	 * A 64x48 bitmap filled with blue and compressed at quality 90 gives each file real JPEG
	 * bytes; MediaLink.write makes the parent folders first.
	 */
	private static File jpeg(File f) throws Exception {
		Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return MediaLink.write(f, out.toByteArray());
	}

	/** As MainActivity does for a tap in the image grid: the file opened, the grid as playlist, hasmedia. */
	private ImageControl open(File file) {
		app.setFileOpened(file);
		// sPlaylist is static and outlives the previous test's activity, so it is emptied before
		// a, b and c go in.
		MainActivity.sPlaylist.clear();
		MainActivity.sPlaylist.addAll(Arrays.asList(a, b, c));
		Intent intent = new Intent(app, ImageControl.class).putExtra("hasmedia", true);
		// setup() takes the activity through create, start, post-create, resume and visible before
		// it is returned.
		screen = Robolectric.buildActivity(ImageControl.class, intent).setup();
		return screen.get();
	}

	/**
	 * The expected Openfile line is the path, image/jpeg, then the encoded previous and next
	 * paths, each empty when missing. trim() only drops a trailing space: opened(c, b, null) ends
	 * in enc(b), but opened(a, null, b) keeps two spaces between image/jpeg and enc(b).
	 */
	private static String opened(File f, File prev, File next) {
		return ("TCP Openfile Open " + enc(f) + " image/jpeg " + (prev == null ? "" : enc(prev)) + " "
				+ (next == null ? "" : enc(next))).trim();
	}

	/**
	 * Walks the whole log and keeps the latest line that starts with prefix, or null if there is
	 * none. It matches on the start, where MediaLink.logged matches anywhere in a line.
	 */
	private String last(String prefix) {
		String found = null;
		for (String line : box.log()) {
			if (line.startsWith(prefix)) {
				found = line;
			}
		}
		return found;
	}

	@Test
	public void photoRemoteSendsEachGesture() throws Exception {
		ImageControl activity = open(b);
		// the second image names both neighbours
		assertTrue(logged(box, opened(b, a, c), 3000));
		assertTrue(logged(box, "TCP ImageControl imagecurrentpos", 3000));
		MyGallery gallery = activity.findViewById(R.id.gallery);
		// Gesture points are given as shares of the gallery's size after setup's layout, e.g. w *
		// 0.8f is four fifths of its width.
		int w = gallery.getWidth(), h = gallery.getHeight();

		// A second of looper time before each click keeps it clear of the guard that the previous
		// action armed.
		pass(1000);
		activity.findViewById(R.id.l_left).performClick();
		assertTrue(logged(box, "TCP ImageControl rotate 270", 2000));

		// swipe to the left: the next image, with b before it and none after
		long t = SystemClock.uptimeMillis();
		// One downTime ties the down, moves and up into one gesture. The finger lands at 80% of
		// the width and leaves at 10%.
		touch(gallery, t, MotionEvent.ACTION_DOWN, w * 0.8f, h / 2f);
		// x runs 0.7, 0.6, 0.5, 0.4, 0.3 and about 0.2. The next value, about 0.1, fails x > 0.15,
		// so there are six moves, each 10 ms of clock apart.
		for (float x = 0.7f; x > 0.15f; x -= 0.1f) {
			pass(10);
			touch(gallery, t, MotionEvent.ACTION_MOVE, w * x, h / 2f);
		}
		touch(gallery, t, MotionEvent.ACTION_UP, w * 0.1f, h / 2f);
		// The wait is longer than for a click because the Gallery's scroll runs over several
		// looper steps before the next image is sent.
		assertTrue(logged(box, opened(c, b, null), 4000));

		// pinch open around the middle: scale, then a drag of the enlarged image: translate
		t = SystemClock.uptimeMillis();
		touch(gallery, t, MotionEvent.ACTION_DOWN, w / 2f - 20, h / 2f);
		// Shifting 1 by ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action, so the
		// second finger goes down while the first stays.
		touch(gallery, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				w / 2f - 20, h / 2f, w / 2f + 20, h / 2f);
		touch(gallery, t, MotionEvent.ACTION_MOVE, w / 2f - 20, h / 2f, w / 2f + 20, h / 2f);
		// The fingers spread from 40 px apart to 120 px apart around the middle, three times the
		// span, which sends a scale.
		touch(gallery, t, MotionEvent.ACTION_MOVE, w / 2f - 60, h / 2f, w / 2f + 60, h / 2f);
		assertTrue(logged(box, "TCP ImageControl scale ", 2000));
		touch(gallery, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				w / 2f - 60, h / 2f, w / 2f + 60, h / 2f);
		touch(gallery, t, MotionEvent.ACTION_UP, w / 2f - 60, h / 2f);
		// A fresh downTime makes the 40 px drag to the left a separate one-finger gesture on the
		// enlarged image.
		t = SystemClock.uptimeMillis();
		touch(gallery, t, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
		touch(gallery, t, MotionEvent.ACTION_MOVE, w / 2f - 40, h / 2f);
		touch(gallery, t, MotionEvent.ACTION_UP, w / 2f - 40, h / 2f);
		assertTrue(logged(box, "TCP ImageControl translate ", 2000));
		// the shares of the image past the left and top edges, then the scale that went out last
		String scale = last("TCP ImageControl scale ").split(" ")[3];
		String[] translate = last("TCP ImageControl translate ").split(" ");
		assertEquals(scale, translate[5]);
		float left = Float.parseFloat(translate[3]);
		assertTrue(left > 0 && left < 1);

		// a long press offers the image as the TV's wallpaper
		t = SystemClock.uptimeMillis();
		// The finger stays down for a second of looper clock, past the long-press timeout, before
		// it is lifted.
		touch(gallery, t, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
		pass(1000);
		touch(gallery, t, MotionEvent.ACTION_UP, w / 2f, h / 2f);
		assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1000));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(logged(box, "TCP ImageControl theme", 2000));

		pass(1000);
		activity.findViewById(R.id.ll_close).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(logged(box, "TCP ImageControl finish", 2000));
	}

	@Test
	public void slideshowGoesOnWhileTheBoxShowsTheImage() throws Exception {
		ImageControl activity = open(a);
		assertTrue(logged(box, opened(a, null, b), 3000));
		View play = activity.findViewById(R.id.l_play), stop = activity.findViewById(R.id.l_stop);
		pass(1000);
		play.performClick();
		assertEquals(View.VISIBLE, stop.getVisibility());
		assertTrue(logged(box, "TCP ImageControl play", 2000));
		assertTrue(logged(box, opened(b, a, c), 2000));
		// the box answers "@b.jpg$": after five seconds the next image follows
		assertTrue(logged(box, opened(c, b, null), 8000));
		// the TV closes the image: the box answers "@" alone and the slideshow stops
		MediaLink.boxSide(box, "ImageControl", "finish");
		assertTrue(until(() -> play.getVisibility() == View.VISIBLE && stop.getVisibility() == View.GONE, 8000));
		long opens = count(box, "TCP Openfile");
		// Snapshots the Openfile count, then two seconds must pass without a new one, showing the
		// slideshow does not go on after the stop.
		assertFalse(until(() -> count(box, "TCP Openfile") > opens, 2000));
	}

	@Test
	public void playAgainAfterStopKeepsOneReader() throws Exception {
		ImageControl activity = open(a);
		assertTrue(logged(box, opened(a, null, b), 3000));
		View play = activity.findViewById(R.id.l_play), stop = activity.findViewById(R.id.l_stop);
		// played, stopped and played again, four plays in all
		for (int i = 0; i < 7; i++) {
			until(() -> false, 600);
			(i % 2 == 0 ? play : stop).performClick();
		}
		long polls = count(box, "TCP ImageControl imagecurrentpos");
		// A real sleep, since the polling answers come back on socket threads in wall time.
		Thread.sleep(3000);
		// one reader polls once a second
		assertTrue(count(box, "TCP ImageControl imagecurrentpos") - polls <= 5);
	}

	@Test
	public void aTurnedScreenLeavesNoReaderBehind() throws Exception {
		ImageControl activity = open(a);
		assertTrue(logged(box, opened(a, null, b), 3000));
		pass(1000);
		activity.findViewById(R.id.l_play).performClick();
		assertTrue(logged(box, "TCP ImageControl play", 2000));
		// the phone turned: the screen is made anew, then closed
		screen.recreate();
		until(() -> false, 600);
		screen.get().findViewById(R.id.ll_close).performClick();
		assertTrue(logged(box, "TCP ImageControl finish", 2000));
		// The 1.5 s let a poll that was already under way reach the log before the count is taken.
		until(() -> false, 1500);
		long polls = count(box, "TCP ImageControl imagecurrentpos");
		assertFalse(until(() -> count(box, "TCP ImageControl imagecurrentpos") > polls, 2500));
	}
}
