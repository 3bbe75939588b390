package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.zalletia.escreen.util.DebugLog;

import java.net.Socket;

/**
 * Keeps the control socket to the box alive while running: every few seconds it repeats the hello
 * message on ContextApp's socket, and when a write fails the link is dead, so the connection is
 * cleared.
 */
public class HeartBeatServer extends Service {
	/**
	 * Static and volatile, because onDestroy clears it on the main thread while the loop reads it
	 * on its own thread.
	 */
	public static volatile boolean running;
	private static final long INTERVAL = 3000;
	private Thread thread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		thread = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						// The loop sleeps before it sends, so the first hello goes out 3 s after
						// start.
						Thread.sleep(INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
					ContextApp app = ContextApp.getInstance();
					Socket socket = app.getSocket();
					// Checked again after the sleep, so no hello is written once onDestroy has
					// run.
					if (!running || socket == null) {
						continue;
					}
					try {
						// The hello is "sayHello", then the device model (or a fixed fallback),
						// then an empty line that ends the message.
						String msg = "sayHello\r\n" + (Build.MODEL != null ? Build.MODEL : "BelneNexClient") + "\r\n\r\n";
						socket.getOutputStream().write(msg.getBytes());
						socket.getOutputStream().flush();
					} catch (Exception e) {
						DebugLog.logError("heartbeat: link lost " + e);
						// Clears the connection only if it was not replaced during the failed
						// write, so a newer connection survives.
						if (socket == app.getSocket()) {
							app.setConnection(null, null, 0);
						}
					}
				}
			}
		});
		thread.start();
	}

	@Override
	public void onDestroy() {
		running = false;
		// Wakes the sleeping thread, so it ends now instead of after up to 3 s.
		thread.interrupt();
		super.onDestroy();
	}
}
