package unnamed;

import android.hardware.SensorEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One UDP message between the phone and the box: a type number and a body. The remote uses it on
 * port 12305 (sensor data, sensor on/off, keyboard show/hide) and the player control on port 12306
 * (play commands and status replies, see ControlClient).
 *
 * Byte layout (the same framing as the box's other UDP requests, e.g. "getScreenCap" to 48689):
 *   bytes  0..3   type, int32 big-endian
 *   bytes  4..7   0
 *   bytes  8..11  0
 *   bytes 12..15  body length n, int32 big-endian
 *   bytes 16..19  0
 *   bytes 20..    body, n bytes (text bodies are UTF-8, e.g. "seekto=1000"); nothing after it
 * A received packet shorter than 20 bytes has an empty body; a length past the packet's end is cut
 * to the bytes that arrived.
 *
 * Types: 257 sensor data, 258/259 accelerometer on/off, 260/261 gyroscope on/off, 1536 show
 * keyboard (box to phone, any other type hides it); 1792..1798 player control (see callers).
 * The body of 257 (setSensorEvent) is the sensor type as int32 big-endian followed by each of
 * event.values as a float32 big-endian (IEEE 754), i.e. 4 + 4 * values.length bytes.
 */
public class RemoteMessage {
	/**
	 * Bytes before the body: type, two zero words, length, one zero word.
	 */
	public static final int HEADER_SIZE = 20;

	/** Sends run here, in order, so that callers on the main thread do no network work. */
	static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "RemoteMessageSender");
		t.setDaemon(true);
		return t;
	});

	private final int type;
	private byte[] body = new byte[0];
	private String host;
	private int port;

	public RemoteMessage(int type) {
		this.type = type;
	}

	public RemoteMessage(IncomingPacket packet) {
		byte[] data = packet.getData();
		// A packet under 4 bytes gets type 0.
		type = data.length >= 4 ? readInt(data, 0) : 0;
		if (data.length >= HEADER_SIZE) {
			// The length is clamped to 0..bytes present, which covers a negative read. E.g. a
			// 30-byte packet claiming 100 gets a 10-byte body.
			int n = Math.max(0, Math.min(readInt(data, 12), data.length - HEADER_SIZE));
			body = new byte[n];
			System.arraycopy(data, HEADER_SIZE, body, 0, n);
		}
	}

	public int getType() {
		return type;
	}

	public String getBody() {
		return new String(body, java.nio.charset.StandardCharsets.UTF_8);
	}

	public void setBody(byte[] body) {
		// Null becomes an empty body, so toBytes() always works.
		this.body = body == null ? new byte[0] : body;
	}

	public void setSensorEvent(SensorEvent event) {
		float[] values = event.values;
		byte[] b = new byte[4 + 4 * values.length];
		// An event without a sensor is sent with sensor type 0.
		writeInt(b, 0, event.sensor != null ? event.sensor.getType() : 0);
		for (int i = 0; i < values.length; i++) {
			// The raw IEEE bits are written, e.g. 1.0f as 0x3F800000.
			writeInt(b, 4 + 4 * i, Float.floatToIntBits(values[i]));
		}
		body = b;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** The whole datagram as laid out above. */
	public byte[] toBytes() {
		// Bytes 4..11 and 16..19 stay zero because new arrays start zeroed.
		byte[] data = new byte[HEADER_SIZE + body.length];
		writeInt(data, 0, type);
		writeInt(data, 12, body.length);
		System.arraycopy(body, 0, data, HEADER_SIZE, body.length);
		return data;
	}

	/** Sends this message to host:port from a fresh socket, on a background thread. */
	public void send() {
		// Taken now, so a setter called after send() does not affect this datagram.
		final byte[] data = toBytes();
		final String toHost = host;
		final int toPort = port;
		SENDER.execute(() -> {
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(toHost), toPort));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	static int readInt(byte[] b, int off) {
		// The & 0xff masks stop each signed byte from spreading its sign bit.
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	static void writeInt(byte[] b, int off, int v) {
		// High byte first (big-endian). Each cast keeps only the low 8 bits.
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}
}
