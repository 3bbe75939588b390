package unnamed;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends one RemoteMessage (type + data, layout in RemoteMessage) over UDP to host:port for each
 * send(), from one socket that close() releases. Sends run in order on a background thread.
 */
public class ControlClient {
	private String host;
	private int port;
	private int type;
	private byte[] data;
	private DatagramSocket socket;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void send() {
		RemoteMessage message = new RemoteMessage(type);
		message.setBody(data);
		// The bytes, host and port are fixed here. Setters called after send() do not change a
		// send that is already queued.
		final byte[] bytes = message.toBytes();
		final String toHost = host;
		final int toPort = port;
		RemoteMessage.SENDER.execute(() -> {
			try {
				DatagramSocket s;
				// The socket is opened lazily on the sender thread and reused. close() queues on
				// the same thread, so it runs after earlier sends, and a later send opens a new
				// socket.
				synchronized (this) {
					if (socket == null) {
						socket = new DatagramSocket();
					}
					s = socket;
				}
				s.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(toHost), toPort));
			} catch (Exception e) {
				// Failures are only printed; send() never reports them to the caller.
				e.printStackTrace();
			}
		});
	}

	public void close() {
		RemoteMessage.SENDER.execute(() -> {
			synchronized (this) {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			}
		});
	}
}
