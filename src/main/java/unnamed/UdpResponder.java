/*
 * Binds the port with address reuse, then a daemon thread receives each datagram into one reused
 * 65535-byte buffer and passes a copy to whatever listener is current at that moment. stopThread
 * closes the socket to end that loop, and startThread may be called again afterwards.
 */
package unnamed;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Listens on a UDP port (all addresses, SO_REUSEADDR set before binding) on its own thread and
 * hands each datagram to its ResponseListener, on that thread, as an IncomingPacket.
 */
public class UdpResponder {
	public interface ResponseListener {
		void onResponse(IncomingPacket packet);
	}

	private final int port;
	private final String threadName;
	private volatile ResponseListener listener;
	private volatile DatagramSocket socket;
	private Thread thread;

	public UdpResponder(int port, String threadName) {
		this.port = port;
		this.threadName = threadName;
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	public synchronized void startThread() {
		if (thread != null) {
			return;
		}
		try {
			DatagramSocket s = new DatagramSocket(null);
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(port));
			socket = s;
		} catch (Exception e) {
			e.printStackTrace();
			// Binding failed: thread stays null, so a later startThread call tries again.
			return;
		}
		final DatagramSocket s = socket;
		thread = new Thread(() -> {
			byte[] buf = new byte[65535];
			while (!s.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (Exception e) {
					break;
				}
				ResponseListener l = listener;
				// After stopThread, or a restart with a new socket, socket no longer equals s, so
				// a datagram this loop has already received is dropped rather than delivered.
				if (l != null && socket == s) {
					try {
						// The copy is needed because buf is overwritten by the next receive; a
						// 12-byte datagram yields a 12-byte array.
						l.onResponse(new IncomingPacket(Arrays.copyOf(p.getData(), p.getLength())));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, threadName);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stopThread() {
		if (socket != null) {
			// Closing the socket makes the blocked receive throw, which breaks the loop.
			socket.close();
			socket = null;
		}
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}
}
