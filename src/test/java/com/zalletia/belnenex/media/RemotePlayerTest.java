/*
 * Drives the RemotePlayer music remote against a BoxStandIn connected through MediaLink, with
 * one.mp3 and two.mp3 in Music as the playlist. open() sends the Openfile through openOnBox, then
 * builds the screen with the file's playlist index. The tests set the box's duration, position and
 * volume, wait for the screen to show them and check the MediaControl, KEYEVENT and Openfile lines
 * that buttons, drags and keys send. The last test opens a lone shared video the same way but with
 * no playlist.
 */
package com.zalletia.belnenex.media;

import static com.zalletia.belnenex.media.MediaLink.count;
import static com.zalletia.belnenex.media.MediaLink.enc;
import static com.zalletia.belnenex.media.MediaLink.logged;
import static com.zalletia.belnenex.media.MediaLink.openOnBox;
import static com.zalletia.belnenex.media.MediaLink.text;
import static com.zalletia.belnenex.media.MediaLink.touch;
import static com.zalletia.belnenex.media.MediaLink.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.RemotePlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.box.BoxStandIn;

/** M7: the music remote sends MediaControl messages and shows and acts on the box's getPlayingInfo answers. */
@RunWith(RobolectricTestRunner.class)
public class RemotePlayerTest {
	private BoxStandIn box;
	private ActivityController<RemotePlayer> screen;
	private ContextApp app;
	/**
	 * Three-byte files: the tests only need them to exist so that their paths can be opened and
	 * matched in the box's log.
	 */
	private File one, two;

	@Before
	public void setUp() throws Exception {
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x0000");
		app = MediaLink.connect(box);
		File dir = new File(Environment.getExternalStorageDirectory(), "Music");
		one = MediaLink.write(new File(dir, "one.mp3"), new byte[] {1, 2, 3});
		two = MediaLink.write(new File(dir, "two.mp3"), new byte[] {4, 5, 6});
	}

	@After
	public void tearDown() {
		MediaLink.disconnect(screen, box);
	}

	/** As MainActivity.openListItem in the audio list: Openfile, the list as playlist, hasmedia, musicPosition. */
	private RemotePlayer open(File file) throws Exception {
		// openOnBox waits for the box to log the Openfile before it sets sPlaylist to one, two.
		// musicPosition is then the file's index in that list, 0 for one and 1 for two.
		openOnBox(app, box, file, "audio/mpeg", one, two);
		Intent intent = new Intent(app, RemotePlayer.class).putExtra("hasmedia", true)
				.putExtra("musicPosition", MainActivity.sPlaylist.indexOf(file));
		screen = Robolectric.buildActivity(RemotePlayer.class, intent).setup();
		return screen.get();
	}

	@Test
	public void musicRemoteControlsTheBoxAndShowsItsState() throws Exception {
		RemotePlayer activity = open(one);
		activity.findViewById(R.id.pause).performClick();
		assertTrue(logged(box, "TCP MediaControl pause", 2000));
		// The box reports times in milliseconds: 65000 is shown as 01:05, 125000 as 02:05, and the
		// progress bar holds the raw 65000.
		box.setMediaDuration(125000);
		box.setMediaPosition(65000);
		box.setVolume(7, 15);
		SeekBar progress = activity.findViewById(R.id.mediacontroller_progress);
		SeekBar volume = activity.findViewById(R.id.volumn_progress);
		assertTrue(until(() -> text(activity, R.id.time_current).equals("01:05") && text(activity, R.id.time).equals("02:05")
				&& volume.getProgress() == 7 && volume.getMax() == 15 && progress.getProgress() == 65000, 4000));
		// contains() needs the exact line, while logged and count match a part of a line.
		assertTrue(box.log().contains("TCP MediaControl getPlayingInfo"));

		activity.findViewById(R.id.ffwd).performClick();
		// From the reported 65000 ms, fast forward asks for 70000, a 5000 ms step.
		assertTrue(logged(box, "TCP MediaControl seekTo 70000", 2000));
		activity.findViewById(R.id.play).performClick();
		assertTrue(logged(box, "TCP MediaControl play", 2000));
		// the volume bar dragged to its right end, and the volume key
		long t = SystemClock.uptimeMillis();
		touch(volume, t, MotionEvent.ACTION_DOWN, volume.getWidth() / 2f, 5);
		// The finger lifts 10 px past the bar's right end, so the progress stops at its maximum of
		// 15, the box's volume range.
		touch(volume, t, MotionEvent.ACTION_UP, volume.getWidth() + 10, 5);
		assertTrue(logged(box, "TCP MediaControl setVolume 15", 2000));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// KEYCODE_VOLUME_DOWN is key code 25, which is sent on as a KEYEVENT.
		assertTrue(logged(box, "TCP KEYEVENT 25", 2000));

		activity.findViewById(R.id.next).performClick();
		assertTrue(logged(box, "TCP Openfile Open " + enc(two) + " audio/mpeg", 2000));
		assertTrue(until(() -> text(activity, R.id.musictitle).equals("two.mp3"), 3000));
		activity.findViewById(R.id.prev).performClick();
		// The first Openfile of one came from openOnBox, so a second one shows that prev went back
		// from two to one.
		assertTrue(until(() -> count(box, "TCP Openfile Open " + enc(one)) == 2, 2000));

		activity.findViewById(R.id.ib_music_player_back).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(logged(box, "TCP MediaControl finish", 2000));
	}

	@Test
	public void theBoxsEndCodesStepOrClose() throws Exception {
		RemotePlayer activity = open(one);
		box.setMediaDuration(30000);
		// -2: the track ended, the next one is opened
		box.setMediaPosition(30000);
		assertTrue(logged(box, "TCP Openfile Open " + enc(two) + " audio/mpeg", 3000));
		assertTrue(until(() -> text(activity, R.id.musictitle).equals("two.mp3"), 3000));
		// -1: the TV closed the player, so does the phone
		MediaLink.boxSide(box, "MediaControl", "finish");
		assertTrue(until(activity::isFinishing, 3000));
		// boxSide's own message accounts for one of the three finish lines; the phone's screen
		// sends the other two.
		assertTrue(until(() -> count(box, "TCP MediaControl finish") == 3, 2000));
	}

	@Test
	public void aSharedVideoShowsItsStateAndStopsAtItsEnd() throws Exception {
		// as MainActivity does for a shared video: Openfile, then this screen, without a playlist
		File video = MediaLink.write(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), new byte[] {7});
		openOnBox(app, box, video, "video/mp4");
		// openOnBox was given no playlist, so sPlaylist is empty, and the intent carries only
		// needCloseSocket, with no hasmedia or musicPosition.
		screen = Robolectric.buildActivity(RemotePlayer.class,
				new Intent(app, RemotePlayer.class).putExtra("needCloseSocket", true)).setup();
		RemotePlayer activity = screen.get();
		box.setMediaDuration(30000);
		box.setMediaPosition(10000);
		// The pattern accepts 00:10 to 00:19, so the test does not depend on the exact second
		// shown.
		assertTrue(until(() -> text(activity, R.id.time_current).matches("00:1\\d"), 4000));
		assertEquals("clip.mp4", text(activity, R.id.musictitle));
		// -2: the video ended; nothing more to open, the screen stays
		box.setMediaPosition(30000);
		long polls = count(box, "TCP MediaControl getPlayingInfo");
		// At least two more getPlayingInfo lines after the snapshot show polling still runs after
		// the end code.
		assertTrue(until(() -> count(box, "TCP MediaControl getPlayingInfo") > polls + 1, 4000));
		// The only Openfile is openOnBox's own, so nothing was opened after the video ended.
		assertEquals(1, count(box, "TCP Openfile"));
		assertFalse(activity.isFinishing());
	}
}
