package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.escreen.util.CompleteCallback;
import com.zalletia.escreen.util.ProgressCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Control link of a live session: its own TCP connection to the box's control port
 * (ContextApp.getIp():getSocketPort()). Commands given to send() are written in order by a worker
 * thread; each reply the box writes back is reported through onProgress (the live capture loop's
 * pacing tick), and the box closing the link ends the session through onComplete, on the main thread.
 * stop() writes what is still queued, then closes the link without calling back.
 */
public class SocketManager {
	/**
	 * END is matched by identity (==), so an empty array passed to send() is still queued as data
	 * and does not end the loop.
	 */
	private static final byte[] END = new byte[0];
	private final ProgressCallback progress;
	private final CompleteCallback complete;
	private final ContextApp app;
	private final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<byte[]>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean stopped = false;
	private volatile Socket socket;

	public <T extends ProgressCallback & CompleteCallback> SocketManager(T callback, ContextApp app) {
		this.progress = callback;
		this.complete = callback;
		this.app = app;
		new Thread(new Runnable() {
			@Override
			public void run() {
				writeLoop();
			}
		}, "SocketManager").start();
	}

	public void send(byte[] data) {
		// Commands given after stop() are dropped. Ones queued before it are still written,
		// because END goes in behind them.
		if (!stopped) {
			outbox.offer(data);
		}
	}

	public void stop() {
		if (!stopped) {
			stopped = true;
			outbox.offer(END);
		}
	}

	private void writeLoop() {
		Socket s = new Socket();
		try {
			// Gives up after 1000 ms. A failed connect goes to ended(), which reports onComplete
			// unless stop() came first.
			s.connect(new InetSocketAddress(app.getIp(), app.getSocketPort()), 1000);
			s.setTcpNoDelay(true);
			socket = s;
			startReader(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] data = outbox.take();
				if (data == END) {
					break;
				}
				out.write(data);
				out.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			ended();
		} catch (InterruptedException e) {
			// ends the link
		}
		// Setting stopped and closing the socket unblocks the reader. Its call to ended() then
		// finds stopped set, so stop() never triggers onComplete.
		stopped = true;
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private void startReader(final InputStream in) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				while (!stopped) {
					try {
						int n = in.read(buffer);
						if (n < 0) {
							break;
						}
						// Runs on the reader thread. n is the size of one read, which may hold
						// part of a reply or several replies.
						progress.onProgress(n);
					} catch (SocketTimeoutException e) {
						// no reply yet
					} catch (IOException e) {
						break;
					}
				}
				ended();
			}
		}, "SocketManager-reader").start();
	}

	/** The link dropped while the session still wanted it: the session is over. */
	private void ended() {
		// Only the first end is reported. After stop() or an earlier end, nothing is posted.
		if (!stopped) {
			stopped = true;
			outbox.offer(END);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					complete.onComplete();
				}
			});
		}
	}
}
