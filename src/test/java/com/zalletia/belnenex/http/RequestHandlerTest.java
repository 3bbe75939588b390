/*
 * Tests the server's request parsing over raw sockets, sending hand-made HTTP bytes and reading
 * until the server closes. setUp binds WebServer through its IHttpServer interface and calls
 * setRootPath with a folder under the app's files dir before start. Requests are then resolved
 * against that folder. The tests cover a served file, a byte range, the delete redirect, a missing
 * file and malformed requests.
 */
package com.zalletia.belnenex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalletia.belnenex.IHttpServer;
import com.zalletia.belnenex.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The file server's error paths and its way back to the root, on a root set through WebServer's binder (setRootPath, start). */
@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest {
	private ServiceController<WebServer> controller;
	private IHttpServer server;
	private File root;

	private static void write(File f, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Before
	public void setUp() throws Exception {
		File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "web");
		root = new File(base, "root");
		root.mkdirs();
		write(new File(root, "in.txt"), "inside");
		controller = Robolectric.buildService(WebServer.class).create();
		// In the same process, asInterface hands back the service's own binder object rather than
		// a proxy.
		server = IHttpServer.Stub.asInterface(controller.get().onBind(new Intent()));
		server.setRootPath(root.getPath());
		server.start();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/** Sends raw bytes and returns the whole answer. */
	private String send(String raw) throws Exception {
		// Reading to end of stream relies on the server closing after each answer. A connection
		// left open ends in a SocketTimeoutException after five seconds.
		try (Socket s = new Socket("127.0.0.1", server.getPort())) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(raw.getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	private String status(String raw) throws Exception {
		String answer = send(raw);
		// The status line is everything before the first CRLF.
		return answer.substring(0, answer.indexOf("\r\n"));
	}

	@Test
	public void rootFromBinderIsServed() throws Exception {
		assertTrue(server.isRunning());
		String answer = send("GET /in.txt HTTP/1.1\r\nHost: x\r\n\r\n");
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
		// The body must follow the blank line directly, with nothing after it.
		assertTrue(answer, answer.endsWith("\r\n\r\ninside"));
		// "bytes=2-" is an open range from offset 2, so "inside" loses "in" and leaves "side".
		answer = send("GET /in.txt HTTP/1.1\r\nRange: bytes=2-\r\n\r\n"); // a box player seeking
		assertTrue(answer, answer.startsWith("HTTP/1.1 206 Partial Content\r\n") && answer.endsWith("\r\n\r\nside"));
	}

	@Test
	public void deleteInTheRootLeadsBackToTheRoot() throws Exception {
		String answer = send("POST /in.txt HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: 13\r\n\r\naction=delete");
		// Deleting a file at the root answers 303 with Location "/", the root listing.
		assertTrue(answer, answer.startsWith("HTTP/1.1 303 ") && answer.contains("\r\nLocation: /\r\n"));
	}

	@Test
	public void missingFileIs404() throws Exception {
		assertEquals("HTTP/1.1 404 Not Found", status("GET /nothing.txt HTTP/1.1\r\n\r\n"));
	}

	@Test
	public void badRequestIs400() throws Exception {
		// A request line without method, path and version.
		assertEquals("HTTP/1.1 400 Bad Request", status("HELLO\r\n\r\n"));
		// A path that does not start with '/'.
		assertEquals("HTTP/1.1 400 Bad Request", status("GET in.txt HTTP/1.1\r\n\r\n"));
		// A header line without a colon.
		assertEquals("HTTP/1.1 400 Bad Request", status("GET /in.txt HTTP/1.1\r\nno colon\r\n\r\n"));
		// A Content-Length that is not a number.
		assertEquals("HTTP/1.1 400 Bad Request", status("POST / HTTP/1.1\r\nContent-Length: ten\r\n\r\n"));
	}
}
