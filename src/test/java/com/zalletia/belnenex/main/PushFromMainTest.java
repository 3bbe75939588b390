package com.zalletia.belnenex.main;

import static com.zalletia.belnenex.main.MainActivityTest.devicesService;
import static com.zalletia.belnenex.main.MainActivityTest.until;
import static com.zalletia.belnenex.main.MainActivityTest.wifiOnLoopback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.CopyFileActivity;
import com.zalletia.belnenex.HeartBeatServer;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.box.BoxStandIn;

/** M5, M9 and M10: files tapped, long-pressed or shared on the main screen reach the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushFromMainTest {
	private BoxStandIn box;
	private ServiceController<WebServer> webServer;
	private ContextApp app;
	private File root;

	@Before
	public void setUp() throws Exception {
		wifiOnLoopback();
		app = (ContextApp) RuntimeEnvironment.getApplication();
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x4");
		root = FileUtils.getStorageDirs(app).get(0);
		webServer = Robolectric.buildService(WebServer.class).create();
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(context, WebServer.class), new ComponentName(context, WebServer.class),
				webServer.get().onBind(null));
		devicesService();
	}

	@After
	public void tearDown() {
		MainActivityTest.stopDevicesServices();
		HeartBeatServer.running = false;
		webServer.destroy();
		box.stop();
	}

	private File write(String path) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[2048]);
		}
		return file;
	}

	private MainActivity connected(Intent intent) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TextView label = activity.findViewById(R.id.tv_curdevice);
		assertTrue(until(() -> "Box1".contentEquals(label.getText())));
		return activity;
	}

	@Test
	public void tapOpensAndLongPressSavesOnTheTv() throws Exception {
		write("Music/song.mp3");
		MainActivity activity = connected(new Intent(Intent.ACTION_MAIN));
		ListView files = activity.findViewById(R.id.file_list);
		activity.findViewById(R.id.layout_audio).performClick();
		assertTrue(until(() -> files.getAdapter().getCount() == 1));

		shadowOf(files).performItemClick(0);
		assertTrue(box.waitFor("TCP Openfile", 3000));
		assertTrue(box.waitFor("song.mp3 HTTP 200 2048 bytes", 10000));
		assertEquals(RemotePlayer.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// feature bit 2 (sn=0x4) offers "save to the TV" on a long press
		files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(box.waitFor("saved to /Upload/song.mp3", 10000));
		Intent copy = shadowOf(activity).getNextStartedActivity();
		assertEquals(CopyFileActivity.class.getName(), copy.getComponent().getClassName());
		assertTrue(copy.getStringExtra("saveFile").endsWith("song.mp3"));
		// the copy screen follows the box's progress and closes when the box has it
		CopyFileActivity progress = Robolectric.buildActivity(CopyFileActivity.class, copy).setup().get();
		assertTrue(until(progress::isFinishing));
		assertEquals("100%", ((TextView) progress.findViewById(R.id.textpro)).getText().toString());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/Upload"));
	}

	@Test
	public void sharedLinksAndDocumentsReachTheBox() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "watch this http://video.example/v/1");
		connected(send);
		assertTrue(box.waitFor("TCP OpenLink http://video.example/v/1", 3000));

		File doc = write("Documents/report.pdf");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(doc), "application/pdf");
		connected(view);
		assertTrue(box.waitFor("report.pdf HTTP 200 2048 bytes", 5000));
	}
}
