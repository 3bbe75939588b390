package com.zalletia.belnenex.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.CopyFileActivity;
import com.zalletia.belnenex.MimeUtil;
import com.zalletia.belnenex.URLHelper;
import com.zalletia.belnenex.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import stubs.box.BoxStandIn;

/**
 * M5 and M9 as far as the file server and CopyFileActivity go: the box stand-in, told Openfile or
 * Savefile in MainActivity's form, fetches the file from WebServer; CopyFileActivity, started with
 * MainActivity's extra, shows the box's copy progress.
 */
@RunWith(RobolectricTestRunner.class)
public class PushToBoxTest {
	private BoxStandIn box;
	private ServiceController<WebServer> server;
	private ContextApp app;
	private File file;

	@Before
	public void setUp() throws Exception {
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x4");
		server = Robolectric.buildService(WebServer.class).create();
		app = ContextApp.getInstance();
		File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
		dir.mkdirs();
		file = new File(dir, "My clip+1.mp4");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[300 * 1024]);
		}
		// as DevicesService connects and sends auth
		app.setConnection(new Socket(box.host(), box.tcpPort()), box.host(), box.tcpPort());
		send("auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + app.getHttpPort()
				+ " onelong\r\n\r\n");
	}

	@After
	public void tearDown() {
		try {
			app.getSocket().close();
		} catch (Exception e) {
		}
		server.destroy();
		box.stop();
	}

	private void send(String command) throws Exception {
		app.getSocket().getOutputStream().write(command.getBytes());
		app.getSocket().getOutputStream().flush();
	}

	private String command(String name, String verb) {
		String path = file.getAbsolutePath();
		return name + "\r\n" + verb + " " + URLHelper.encodePath(path) + " " + MimeUtil.getMimeType(path) + "\r\n\r\n";
	}

	@Test
	public void boxFetchesAnOpenedFile() throws Exception {
		send(command("Openfile", "Open"));
		assertTrue(box.log().toString(),
				box.waitFor("FETCH " + file.getAbsolutePath() + " HTTP 200 " + file.length() + " bytes", 5000));
	}

	private static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void copyFileActivityShowsTheBoxProgress() throws Exception {
		send(command("Savefile", "Save"));
		assertTrue(box.waitFor("saved to /Upload/" + file.getName(), 5000));
		box.setCopyProgress(file.getName(), 42, "C");
		Intent intent = new Intent(app, CopyFileActivity.class);
		intent.putExtra("saveFile", file.getPath());
		CopyFileActivity activity = Robolectric.buildActivity(CopyFileActivity.class, intent).setup().get();
		TextView progress = (TextView) activity.findViewById(R.id.textpro);
		assertEquals(file.getName(), ((TextView) activity.findViewById(R.id.textview)).getText().toString());
		idleUntil(() -> progress.getText().toString().equals("42%"));
		assertEquals("42%", progress.getText().toString());

		box.setCopyProgress(file.getName(), 100, "T"); // done: told three times, the screen closes
		idleUntil(activity::isFinishing);
		assertTrue(activity.isFinishing());
		assertEquals("100%", progress.getText().toString());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("/Upload"));
	}
}
