/*
 * Drives the VideoPlayerActivity video remote against a BoxStandIn connected through MediaLink,
 * with one.mp4 and two.mp4 in Movies as the playlist. open() sends the Openfile through openOnBox
 * and builds the screen with hasmedia. The box's version, set through setVersion, decides whether
 * the screen asks with getMediaDuration and getCurrentVolume or with getDuration, getCurrentPos
 * and getVolume. Other tests cover the end codes, a stream that returns end of stream at once, a
 * screen destroyed without finish() and play in background.
 */
package com.zalletia.belnenex.media;

import static com.zalletia.belnenex.media.MediaLink.count;
import static com.zalletia.belnenex.media.MediaLink.enc;
import static com.zalletia.belnenex.media.MediaLink.logged;
import static com.zalletia.belnenex.media.MediaLink.openOnBox;
import static com.zalletia.belnenex.media.MediaLink.text;
import static com.zalletia.belnenex.media.MediaLink.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.box.BoxStandIn;

/** M8: the video remote; the box's serverinfo version chooses the message set, its answers drive the screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
	private BoxStandIn box;
	private ActivityController<VideoPlayerActivity> screen;
	private ContextApp app;
	private File one, two;

	@Before
	public void setUp() throws Exception {
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x0000");
		app = MediaLink.connect(box);
		File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
		one = MediaLink.write(new File(dir, "one.mp4"), new byte[] {1, 2, 3});
		two = MediaLink.write(new File(dir, "two.mp4"), new byte[] {4, 5, 6});
	}

	@After
	public void tearDown() {
		MediaLink.disconnect(screen, box);
	}

	/** As MainActivity.openListItem in the video list: Openfile, the list as playlist, hasmedia. */
	private VideoPlayerActivity open(File file) throws Exception {
		openOnBox(app, box, file, "video/mp4", one, two);
		Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("hasmedia", true);
		screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
		return screen.get();
	}

	@Test
	public void videoRemoteControlsTheBoxAndShowsItsState() throws Exception {
		// Here the duration is set before open(), unlike the position, which is set after the
		// pause click.
		box.setMediaDuration(125000);
		VideoPlayerActivity activity = open(one);
		activity.findViewById(R.id.ibutn_pause).performClick();
		assertTrue(logged(box, "TCP MediaControl pause", 2000));
		box.setMediaPosition(65000);
		SeekBar bar = activity.findViewById(R.id.sb_duration);
		// 125000 ms is shown as 02:05 and becomes the bar's maximum; 65000 ms is shown as 01:05
		// and becomes its progress.
		assertTrue(until(() -> text(activity, R.id.tv_current).equals("01:05") && text(activity, R.id.tv_max).equals("02:05")
				&& bar.getProgress() == 65000 && bar.getMax() == 125000, 6000));
		// version 23: the new message set
		assertTrue(box.log().contains("TCP serverinfo serverinfo"));
		assertTrue(box.log().contains("TCP MediaControl getMediaDuration"));
		// count matches parts of lines, yet "TCP MediaControl getDuration" is not part of "TCP
		// MediaControl getMediaDuration", so the two sets are told apart.
		assertEquals(0, count(box, "TCP MediaControl getDuration"));

		activity.findViewById(R.id.ibutn_play).performClick();
		assertTrue(logged(box, "TCP MediaControl play", 2000));
		activity.findViewById(R.id.ibutn_volup).performClick();
		// KEYCODE_VOLUME_UP is 24 and KEYCODE_VOLUME_DOWN is 25; both go to the box as KEYEVENT
		// lines.
		assertTrue(logged(box, "TCP KEYEVENT 24", 2000));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(logged(box, "TCP KEYEVENT 25", 2000));
		activity.findViewById(R.id.ibutn_nextitem).performClick();
		assertTrue(logged(box, "TCP Openfile Open " + enc(two) + " video/mp4", 2000));
		// Checked right after the Openfile is logged, with no wait, so the title has to change by
		// then.
		assertEquals("two.mp4", text(activity, R.id.videotitle));
		assertTrue(logged(box, "TCP MediaControl getCurrentVolume", 3000));
		activity.findViewById(R.id.ibutn_lastitem).performClick();
		// openOnBox sent the first Openfile of one, so a count of two shows that the last-item
		// button went back.
		assertTrue(until(() -> count(box, "TCP Openfile Open " + enc(one)) == 2, 2000));

		activity.findViewById(R.id.video_back).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(logged(box, "TCP MediaControl finish", 2000));
	}

	@Test
	public void anOldBoxGetsTheOldMessageSet() throws Exception {
		// Set before open(), so the screen sees version 22 from the start, unlike the default that
		// picks the new set.
		box.setVersion(22);
		box.setMediaDuration(125000);
		VideoPlayerActivity activity = open(one);
		box.setMediaPosition(65000);
		// The pattern accepts 01:00 to 01:09, so the test does not depend on the exact second
		// shown.
		assertTrue(until(() -> text(activity, R.id.tv_current).matches("01:0\\d") && text(activity, R.id.tv_max).equals("02:05"),
				6000));
		assertTrue(box.log().contains("TCP MediaControl getDuration"));
		assertTrue(box.log().contains("TCP MediaControl getCurrentPos"));
		activity.findViewById(R.id.ibutn_nextitem).performClick();
		assertTrue(logged(box, "TCP MediaControl getVolume", 3000));
		// The sum is zero only if neither new-set query was ever sent.
		assertEquals(0, count(box, "TCP MediaControl getMediaDuration") + count(box, "TCP MediaControl getCurrentVolume"));
	}

	@Test
	public void theBoxsEndCodesStepOrClose() throws Exception {
		box.setMediaDuration(30000);
		VideoPlayerActivity activity = open(one);
		// -2: the video ended, the next one (and only that one) is opened
		box.setMediaPosition(30000);
		assertTrue(logged(box, "TCP Openfile Open " + enc(two) + " video/mp4", 4000));
		assertTrue(until(() -> text(activity, R.id.videotitle).equals("two.mp4"), 1000));
		SeekBar bar = activity.findViewById(R.id.sb_duration);
		assertTrue(until(() -> bar.getProgress() > 0, 4000));
		// Only openOnBox's Openfile of one is logged, so the end code did not make the screen open
		// one again.
		assertEquals(1, count(box, "TCP Openfile Open " + enc(one)));
		// -1: the TV closed the player, so does the phone
		MediaLink.boxSide(box, "MediaControl", "finish");
		assertTrue(until(activity::isFinishing, 4000));
		// At least three finish lines: boxSide's own message and the ones the phone sends as it
		// closes.
		assertTrue(until(() -> count(box, "TCP MediaControl finish") >= 3, 2000));
	}

	@Test
	public void theStreamsEndLeavesThePollingGoing() throws Exception {
		// the box ends its side of the stream: every read gives end of stream at once
		box.endReplies();
		open(one);
		assertTrue(logged(box, "TCP serverinfo serverinfo", 3000));
		assertTrue(logged(box, "TCP MediaControl getMediaDuration", 4000));
	}

	@Test
	public void aScreenEndedWithoutFinishStopsPolling() throws Exception {
		open(one);
		assertTrue(logged(box, "TCP MediaControl getMediaDuration", 4000));
		// the system ends the screen, as on a configuration change: no finish()
		screen.pause().stop().destroy();
		// Cleared so that tearDown's disconnect does not pause and destroy this controller a
		// second time.
		screen = null;
		// A real sleep that lets a poll already under way reach the log before the count is taken.
		Thread.sleep(1500);
		long polls = count(box, "TCP MediaControl getMediaDuration");
		assertFalse(until(() -> count(box, "TCP MediaControl getMediaDuration") > polls, 2500));
	}

	@Test
	public void playInBackgroundLeavesTheBoxPlaying() throws Exception {
		VideoPlayerActivity activity = open(one);
		assertTrue(logged(box, "TCP MediaControl getMediaDuration", 4000));
		activity.findViewById(R.id.playinbackground).performClick();
		assertTrue(activity.isFinishing());
		// 300 ms of wall time for a finish message to reach the box if the screen sent one; the
		// exact line must still be missing.
		Thread.sleep(300);
		assertFalse(box.log().contains("TCP MediaControl finish"));
	}
}
