/*
 * Runs MainActivity against a BoxStandIn on loopback, with WebServer and DevicesService bound
 * through ServiceHost, and checks what the box logs. Tapping an audio file opens it over TCP, and
 * the box then fetches it over HTTP. A long press saves the file to the box while CopyFileActivity
 * follows the progress. Shared links and viewed documents are sent to the box. A shared video
 * opens RemotePlayer, which follows the box's position until a finish command closes it. The
 * exchanges run on other threads, so checks wait with box.waitFor and until.
 */
package com.zalletia.belnenex.main;

import static com.zalletia.belnenex.main.MainActivityTest.until;
import static com.zalletia.belnenex.main.MainActivityTest.wifiOnLoopback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.belnenex.device.DevicesService;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.CopyFileActivity;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.RemotePlayer;
import com.zalletia.belnenex.WebServer;
import com.zalletia.escreen.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import stubs.box.BoxStandIn;

/** M5, M9 and M10: files tapped, long-pressed or shared on the main screen reach the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushFromMainTest {
	private BoxStandIn box;
	private ServiceHost host;
	private ContextApp app;
	private File root;

	@Before
	public void setUp() throws Exception {
		// Wi-Fi is set to loopback before the box and the services start.
		wifiOnLoopback();
		app = (ContextApp) RuntimeEnvironment.getApplication();
		// "Box1" is the name connected() waits for on the device label.
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x4");
		root = FileUtils.getStorageDirs(app).get(0);
		host = new ServiceHost();
		host.bind(WebServer.class);
		host.bind(DevicesService.class);
	}

	@After
	public void tearDown() {
		host.stop();
		box.stop();
	}

	private File write(String path) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The 2048 zero bytes match the box's "HTTP 200 2048 bytes" log line, which shows the
			// whole file was fetched.
			out.write(new byte[2048]);
		}
		return file;
	}

	/** MediaStore as a gallery's share reaches it: any content URI's _data is path. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Set by the test after creation. Every query answers one row holding this value.
		 */
		String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has the caller's columns but only one value, so it serves one-column
			// queries such as _data.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static ListView oneAudioFile(MainActivity activity) throws Exception {
		ListView files = activity.findViewById(R.id.file_list);
		activity.findViewById(R.id.layout_audio).performClick();
		// The audio list fills asynchronously, so the test polls until it holds the single file.
		assertTrue(until(() -> files.getAdapter().getCount() == 1));
		return files;
	}

	private MainActivity connected(Intent intent) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TextView label = activity.findViewById(R.id.tv_curdevice);
		// The label showing Box1 is taken as the sign that the box is found and selected.
		assertTrue(until(() -> "Box1".contentEquals(label.getText())));
		return activity;
	}

	@Test
	public void tapOpensAndLongPressSavesOnTheTv() throws Exception {
		write("Music/song.mp3");
		MainActivity activity = connected(new Intent(Intent.ACTION_MAIN));
		ListView files = oneAudioFile(activity);

		shadowOf(files).performItemClick(0);
		assertTrue(box.waitFor("TCP Openfile", 3000));
		// The longer wait covers the box fetching the file from WebServer after the open command.
		assertTrue(box.waitFor("song.mp3 HTTP 200 2048 bytes", 10000));
		assertEquals(RemotePlayer.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// feature bit 2 (sn=0x4) offers "save to the TV" on a long press
		files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-thread tasks posted by the dialog's positive button.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(box.waitFor("saved to /Upload/song.mp3", 10000));
		Intent copy = shadowOf(activity).getNextStartedActivity();
		assertEquals(CopyFileActivity.class.getName(), copy.getComponent().getClassName());
		assertTrue(copy.getStringExtra("saveFile").endsWith("song.mp3"));
		// the copy screen follows the box's progress and closes when the box has it
		CopyFileActivity progress = Robolectric.buildActivity(CopyFileActivity.class, copy).setup().get();
		assertTrue(until(progress::isFinishing));
		assertEquals("100%", ((TextView) progress.findViewById(R.id.textpro)).getText().toString());
		// The toast names the box's Upload folder, the same one as in "saved to /Upload/song.mp3".
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/Upload"));
	}

	@Test
	public void longPressOnANameWithAPercentSignAsksToSave() throws Exception {
		// The '%' followed by a space must reach the dialog text unchanged.
		write("Music/50% off.mp3");
		MainActivity activity = connected(new Intent(Intent.ACTION_MAIN));
		ListView files = oneAudioFile(activity);
		files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" 50% off.mp3?"));
	}

	@Test
	public void sharedLinksAndDocumentsReachTheBox() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "watch this http://video.example/v/1");
		connected(send);
		assertTrue(box.waitFor("TCP OpenLink http://video.example/v/1", 3000));
		// A non-http scheme is sent as a link too.
		connected(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "ftp://files.example/a.txt"));
		assertTrue(box.waitFor("TCP OpenLink ftp://files.example/a.txt", 3000));

		File doc = write("Documents/report.pdf");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(doc), "application/pdf");
		connected(view);
		assertTrue(box.waitFor("report.pdf HTTP 200 2048 bytes", 5000));
	}

	@Test
	public void aSharedVideoPlaysOnTheTvToItsEnd() throws Exception {
		File clip = write("Movies/clip.mp4");
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get().path = clip.getPath();
		Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/7"));
		MainActivity main = connected(send);
		assertTrue(box.waitFor("clip.mp4 HTTP 200 2048 bytes", 10000));
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(RemotePlayer.class.getName(), play.getComponent().getClassName());
		ActivityController<RemotePlayer> screen = Robolectric.buildActivity(RemotePlayer.class, play).setup();
		RemotePlayer player = screen.get();
		TextView time = player.findViewById(R.id.time_current);
		box.setMediaPosition(60000);
		// 60000 ms shows as 01:00. The pattern accepts 01:00 to 01:09, in case the shown time
		// moves on before the check.
		assertTrue(until(() -> time.getText().toString().matches("01:0\\d")));
		assertEquals("clip.mp4", ((TextView) player.findViewById(R.id.musictitle)).getText().toString());
		// the end (-2) with nothing to step to, then the TV closes its player (-1)
		box.setMediaPosition(180000);
		// Polls are counted first, and the test waits for at least two more. This ensures the
		// player has read position 180000 after it was set.
		long polls = box.log().stream().filter(l -> l.contains("TCP MediaControl getPlayingInfo")).count();
		assertTrue(until(() -> box.log().stream().filter(l -> l.contains("TCP MediaControl getPlayingInfo")).count() > polls + 1));
		// The socket is captured now so it can be checked as closed after the finish.
		Socket control = app.getSocket();
		try (Socket tv = new Socket(box.host(), box.tcpPort())) {
			// A new connection to the box's TCP port sends the finish command. The box logs it,
			// and the player must then finish and close its control socket.
			tv.getOutputStream().write("MediaControl\r\nfinish\r\n\r\n".getBytes());
			assertTrue(box.waitFor("TCP MediaControl finish", 2000));
		}
		assertTrue(until(player::isFinishing));
		assertTrue(control.isClosed());
		// Runs the rest of the player's lifecycle so its teardown code executes.
		screen.pause().stop().destroy();
	}
}
