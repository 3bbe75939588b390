/*
 * Part of the TV box stand-in (see BoxStandIn): UDP port 48689. Three kinds of datagram arrive here:
 *  - discovery: int32 0,0,0,len,0 then "FindECloudBox" (received on 127.0.0.255, the broadcast
 *    address for Wi-Fi IP 127.0.0.1) -> reply "ECloudBox516:<name>:<tcp port>:<speaker port>:0:<features>"
 *    sent from 127.0.0.2:48689 to the sender;
 *  - "getScreenCap" (first int 26) -> one JPEG of the box's screen (BoxScreen) in JpgHelper's
 *    fragments, to the sender;
 *  - E-MyLive chunks (first int 1, PacketAssembler's 44-byte header) -> reassembled per frame; each
 *    whole frame is logged.
 */
package stubs.box;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class BoxUdp48689 {
	private final BoxStandIn box;
	private final BoxScreen screen;
	private DatagramSocket boxSocket;
	private final Map<Long, Frame> frames = new HashMap<>();
	private long frameCount;
	private long screenSequence;

	private static class Frame {
		int total;
		int last;
		int received;
		int rotation;
		byte[] data;
		boolean[] got;
	}

	BoxUdp48689(BoxStandIn box) {
		this.box = box;
		this.screen = new BoxScreen();
	}

	void start() throws IOException {
		boxSocket = BoxStandIn.datagramSocket(BoxStandIn.BOX_HOST, BoxStandIn.DISCOVERY_PORT);
		listen(boxSocket);
		listen(BoxStandIn.datagramSocket(BoxStandIn.BROADCAST_HOST, BoxStandIn.DISCOVERY_PORT));
		try {
			listen(BoxStandIn.datagramSocket(BoxStandIn.PHONE_HOST, BoxStandIn.DISCOVERY_PORT));
		} catch (IOException e) {
			// 127.0.0.1 is a convenience only
		}
	}

	private void listen(DatagramSocket s) {
		box.receive(s, "UDP48689", p -> handle(s, p));
	}

	private void handle(DatagramSocket s, DatagramPacket p) throws IOException {
		byte[] d = p.getData();
		int len = p.getLength();
		if (len < 20) {
			box.log("UDP48689 short packet " + len + " bytes from " + p.getSocketAddress());
			return;
		}
		int first = readInt(d, 0);
		if (first == 1 && len >= 44) {
			chunk(d, len, p.getSocketAddress());
			return;
		}
		int textLen = Math.max(0, Math.min(readInt(d, 12), len - 20));
		String text = new String(d, 20, textLen, StandardCharsets.US_ASCII);
		if (text.equals("FindECloudBox")) {
			box.log("UDP48689 FindECloudBox from " + p.getSocketAddress());
			String reply = "ECloudBox516:" + box.name + ":" + box.tcpPort() + ":" + box.speakerPort() + ":0:" + box.features;
			byte[] r = reply.getBytes(StandardCharsets.UTF_8);
			boxSocket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
		} else if (text.equals("getScreenCap")) {
			box.log("UDP48689 getScreenCap from " + p.getSocketAddress());
			String shown;
			synchronized (box.state) {
				shown = box.state.screen(box.name);
			}
			sendJpeg(s, screen.jpeg(shown), p.getSocketAddress());
		} else {
			box.log("UDP48689 unknown type " + first + " \"" + text + "\" from " + p.getSocketAddress());
		}
	}

	/** Sends jpeg in JpgHelper's fragments: 44-byte header (version 1, cmd 1, ...) + up to 1400 bytes. */
	private void sendJpeg(DatagramSocket s, byte[] jpeg, SocketAddress to) throws IOException {
		long seq = ++screenSequence;
		long ts = BoxStandIn.now();
		int chunks = (jpeg.length + 1399) / 1400;
		int lastIndex = chunks - 1;
		for (int i = 0; i < chunks; i++) {
			int size = Math.min(1400, jpeg.length - i * 1400);
			byte[] b = new byte[44 + size];
			writeInt(b, 0, 1);
			writeInt(b, 4, 1);
			writeLong(b, 8, ts);
			writeInt(b, 16, jpeg.length);
			writeInt(b, 20, i);
			writeInt(b, 24, lastIndex);
			writeLong(b, 28, seq);
			writeInt(b, 36, size);
			writeInt(b, 40, (int) seq);
			System.arraycopy(jpeg, i * 1400, b, 44, size);
			s.send(new DatagramPacket(b, b.length, to));
		}
	}

	/** One E-MyLive chunk: 1, kind, frame id (long), total, index, last index, timestamp (long), size, rotation. */
	private void chunk(byte[] d, int len, SocketAddress from) {
		long id = readLong(d, 8);
		int total = readInt(d, 16);
		int index = readInt(d, 20);
		int last = readInt(d, 24);
		int size = readInt(d, 36);
		int rotation = readInt(d, 40);
		if (total <= 0 || total > 16 << 20 || index < 0 || index > last || size < 0 || size > len - 44
				|| index * 1400 + size > total) {
			box.log("UDP48689 bad E-MyLive chunk from " + from + " total=" + total + " index=" + index + " size=" + size);
			return;
		}
		Frame done = null;
		synchronized (frames) {
			Frame f = frames.get(id);
			if (f == null) {
				if (frames.size() > 16) {
					frames.clear(); // drop frames that never completed
				}
				f = new Frame();
				f.total = total;
				f.last = last;
				f.data = new byte[total];
				f.got = new boolean[last + 1];
				f.rotation = rotation;
				frames.put(id, f);
			}
			if (last == f.last && total == f.total && !f.got[index]) {
				System.arraycopy(d, 44, f.data, index * 1400, size);
				f.got[index] = true;
				f.received++;
				if (f.received == f.last + 1) {
					frames.remove(id);
					done = f;
				}
			}
		}
		if (done != null) {
			boolean jpeg = done.total > 3 && (done.data[0] & 0xff) == 0xff && (done.data[1] & 0xff) == 0xd8;
			box.log("MYLIVE frame " + (++frameCount) + " id=" + id + " " + done.total + " bytes in " + (done.last + 1)
					+ " chunks, rotation " + done.rotation + (jpeg ? ", jpeg" : ", not jpeg") + " from " + from);
		}
	}

	static int readInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	static long readLong(byte[] b, int off) {
		return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xffffffffL);
	}

	static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	static void writeLong(byte[] b, int off, long v) {
		writeInt(b, off, (int) (v >> 32));
		writeInt(b, off + 4, (int) v);
	}
}
