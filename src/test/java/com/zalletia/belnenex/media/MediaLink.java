package com.zalletia.belnenex.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.HeartBeatServer;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.URLHelper;
import com.zalletia.belnenex.tvremote.CommandHanler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.box.BoxStandIn;

/** What the media remote tests share: the app joined to the box stand-in, files, touches, bounded waits. */
final class MediaLink {
	private MediaLink() {
	}

	/** Connects ContextApp's control socket to the box, as DevicesService does after discovery. */
	static ContextApp connect(BoxStandIn box) throws Exception {
		ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
		Socket s = new Socket();
		s.connect(new InetSocketAddress(box.host(), box.tcpPort()), 1000);
		app.setConnectionWithDevice(s, box.host(), "Box1", box.tcpPort());
		return app;
	}

	/** Ends the screen (its polling threads stop with it) and the box. */
	static void disconnect(ActivityController<?> screen, BoxStandIn box) {
		// The static flag is cleared first, so it does not carry into the next test.
		HeartBeatServer.running = false;
		try {
			if (screen != null) {
				// finish is skipped when a close button already finished the screen.
				if (!screen.get().isFinishing()) {
					screen.get().finish();
				}
				screen.pause().stop().destroy();
			}
		} finally {
			// The box is stopped in finally, even if the lifecycle calls throw.
			if (box != null) {
				box.stop();
			}
		}
	}

	/** Sends one message to the box on a socket of its own, as the TV side acting by itself. */
	static void boxSide(BoxStandIn box, String name, String payload) throws Exception {
		try (Socket s = new Socket(box.host(), box.tcpPort())) {
			OutputStream out = s.getOutputStream();
			// The frame is the name, CRLF, the payload, CRLF, then a blank line.
			out.write((name + "\r\n" + payload + "\r\n\r\n").getBytes());
			out.flush();
			// The socket is kept open until the box has logged the message. The result is not
			// asserted here.
			box.waitFor("TCP " + name + " " + payload, 2000);
		}
	}

	static File write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/** As MainActivity.openListItem: the file opened on the box as mime, then the list as the playlist. */
	static void openOnBox(ContextApp app, BoxStandIn box, File file, String mime, File... playlist) {
		app.setFileOpened(file);
		// The Openfile is sent and seen by the box before the playlist is set, in the same order
		// as the app.
		new CommandHanler(app).sendOpenFile(file);
		assertTrue(box.waitFor("TCP Openfile Open " + enc(file) + " " + mime, 2000));
		MainActivity.sPlaylist.clear();
		MainActivity.sPlaylist.addAll(Arrays.asList(playlist));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String enc(File f) {
		return URLHelper.encodePath(f.getAbsolutePath());
	}

	/**
	 * Runs the main looper in 20 ms steps of its clock until the condition holds; false after timeoutMs. Steps, not
	 * idle(): the Gallery's scroll reposts itself until its animation time has passed.
	 */
	static boolean until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		// Each round advances the looper clock 20 ms and also sleeps 20 ms of real time, so both
		// main-thread tasks and background threads get further. Rounds are counted, not wall time:
		// 3000 gives 150 rounds.
		for (long waited = 0; waited < timeoutMs; waited += 20) {
			step(20);
			// The condition is read only after a step, so even an already-true condition costs one
			// step.
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	private static void step(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// At most 50 tasks run per step, so a task that reposts itself at once cannot spin
		// forever.
		for (int i = 0; i < 50 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		// The clock moves after the ready tasks have run. Tasks that fall due in these ms run on
		// the next step.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	/** The box log holds line within timeoutMs, while the main looper runs. */
	static boolean logged(BoxStandIn box, String line, long timeoutMs) throws InterruptedException {
		return until(() -> box.log().stream().anyMatch(l -> l.contains(line)), timeoutMs);
	}

	static long count(BoxStandIn box, String line) {
		return box.log().stream().filter(l -> l.contains(line)).count();
	}

	/** Moves the main looper's clock on, e.g. past a double-tap guard or a long-press timeout. */
	static void pass(long ms) {
		// 10 ms steps let delayed tasks run close to their due time. The final step(0) runs what
		// fell due at the end: pass(1000) is 100 steps plus one.
		for (long t = 0; t < ms; t += 10) {
			step(10);
		}
		step(0);
	}

	/** One touch event on view: pointers given as x0, y0, x1, y1, ... in the view's coordinates. */
	static void touch(View view, long downTime, int action, float... xy) {
		// A trailing odd value is ignored: 5 values make 2 pointers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The event time comes from the looper clock, so pass() between events sets their spacing.
		// The rest are zero or unit defaults for meta, buttons, precision, device, edges, source
		// and flags.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0,
				0, 0);
		view.dispatchTouchEvent(e);
		// The event is recycled after dispatch and must not be kept by the caller.
		e.recycle();
	}
}
