/*
 * Drives the file server end to end through HttpURLConnection on loopback. A WebServer service is
 * created under Robolectric, and a text file is written into a "Share Me" folder on external
 * storage. The test then lists, downloads, uploads into and deletes from that folder, the way a
 * browser would. Every URL path is built with URLHelper.encodePath, so file names must survive the
 * server's decoding. The static helpers open, post and read are also used by UploadActivityTest.
 */
package com.zalletia.belnenex.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.URLHelper;
import com.zalletia.belnenex.WebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** M3: the phone's file server, as MainActivity starts it (WebServer), used by a browser. */
@RunWith(RobolectricTestRunner.class)
public class FileServerTest {
	/**
	 * Set only by a test that creates the service, so tearDown checks it for null.
	 */
	private ServiceController<WebServer> controller;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
	}

	/**
	 * getResponseCode sends the request if needed. For status 400 and up, getInputStream throws,
	 * so the error stream is read instead and error pages can still be checked.
	 */
	static String read(HttpURLConnection c) throws Exception {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A stalled server fails the test after five seconds instead of hanging it.
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		return c;
	}

	static HttpURLConnection post(String url, String type, byte[] body) throws Exception {
		HttpURLConnection c = open(url);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		OutputStream out = c.getOutputStream();
		out.write(body);
		// The body is complete and closed before the caller asks for the response code.
		out.close();
		return c;
	}

	@Test
	public void browserListsDownloadsUploadsAndDeletes() throws Exception {
		// The port is read from ContextApp right after create(), so the test relies on onCreate
		// having started the server.
		controller = Robolectric.buildService(WebServer.class).create();
		int port = ContextApp.getInstance().getHttpPort();
		File dir = new File(Environment.getExternalStorageDirectory(), "Share Me");
		dir.mkdirs();
		// The '+' and the space check path decoding: if '+' were decoded as a space, this file
		// would not be found.
		File file = new File(dir, "a+b c.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("hello box".getBytes(StandardCharsets.UTF_8));
		}
		// The trailing slash lets encoded file names be appended directly.
		String base = "http://127.0.0.1:" + port + URLHelper.encodePath(dir.getAbsolutePath()) + "/";

		HttpURLConnection list = open(base);
		assertEquals(200, list.getResponseCode());
		String page = read(list);
		assertTrue(page, page.contains("a+b c.txt"));
		// The listing links to each file by its encoded absolute path.
		assertTrue(page, page.contains("href=\"" + URLHelper.encodePath(file.getAbsolutePath()) + "\""));

		HttpURLConnection get = open(base + URLHelper.encodePath(file.getName()));
		assertEquals("hello box", read(get));
		// Only the media type before any ";charset=..." parameter is compared.
		assertEquals("text/plain", get.getContentType().split(";")[0]);

		String boundary = "----b0undary";
		// This is a one-part multipart body. The CRLF inside the content must be kept, and only
		// the CRLF before the closing boundary is dropped, which gives "uploaded\r\nbytes".
		String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nuploaded\r\nbytes\r\n--" + boundary + "--\r\n";
		HttpURLConnection up = post(base, "multipart/form-data; boundary=" + boundary,
				form.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, up.getResponseCode()); // the redirect back to the listing
		assertTrue(read(up).contains("up.txt"));
		assertEquals("uploaded\r\nbytes", new String(Files.readAllBytes(new File(dir, "up.txt").toPath()),
				StandardCharsets.UTF_8));

		// A form POST of action=delete to the file's own URL removes it. The 200 is the listing
		// reached by the followed redirect.
		HttpURLConnection delete = post(base + URLHelper.encodePath(file.getName()),
				"application/x-www-form-urlencoded", "action=delete".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, delete.getResponseCode());
		assertFalse(file.exists());
	}
}
