package com.belnenex.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalletia.belnenex.ContextApp;

import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Takes the text in the "command" extra of each start and writes it, in order, to the box's TCP
 * socket (ContextApp.getSocket()); nothing is sent while there is no connection.
 */
public class MsgPassService extends Service {

	/**
	 * One thread runs the writes in the order the commands were started and keeps socket I/O off
	 * the main thread.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String command = intent == null ? null : intent.getStringExtra("command");
		if (command != null) {
			sender.execute(new Runnable() {
				@Override
				public void run() {
					// The socket is read when the task runs, not when it is queued, so a command
					// waiting in the queue goes to whatever connection exists at that moment.
					Socket socket = ContextApp.getInstance().getSocket();
					if (socket == null) {
						return;
					}
					try {
						// The text is written as is, in the platform's default charset, with no
						// terminator added.
						socket.getOutputStream().write(command.getBytes());
						socket.getOutputStream().flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// After the process is killed the service is not restarted, so commands still queued are
		// lost.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		sender.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
