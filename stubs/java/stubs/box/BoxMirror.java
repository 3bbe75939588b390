/*
 * Part of the TV box stand-in (see BoxStandIn): the mirroring port, TCP 51040 (127.0.0.2 and
 * 127.0.0.1). Each RTSP/1.0 request ("<METHOD> <url> RTSP/1.0", headers, blank line, Content-Length
 * body) is logged as "MIRROR RTSP <METHOD> <url> CSeq <n>" and answered "RTSP/1.0 200 OK" with its
 * CSeq (and a Session header). Any other bytes are stream data: each read is logged as
 * "MIRROR data <n> bytes (total <t>)". The RTP stream and RTCP sender reports that follow the RECORD
 * arrive on UDP 51040 (127.0.0.2) and are logged as "MIRROR rtp <n> bytes (total <t>)" and
 * "MIRROR rtcp sender report from <address>".
 */
package stubs.box;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class BoxMirror {
	private final BoxStandIn box;
	private long rtpTotal;

	BoxMirror(BoxStandIn box) {
		this.box = box;
	}

	void start() throws IOException {
		box.listen(BoxStandIn.MIRROR_PORT, "mirror", this::serve);
		udp(BoxStandIn.datagramSocket(BoxStandIn.BOX_HOST, BoxStandIn.MIRROR_PORT));
	}

	/** The stream the RTSP SETUP asks for: RTP (H.264) and RTCP sender reports over UDP 51040. */
	private void udp(DatagramSocket s) {
		box.receive(s, "MIRROR", p -> {
			if (p.getLength() > 1 && (p.getData()[1] & 0xff) == 200) {
				box.log("MIRROR rtcp sender report from " + p.getSocketAddress());
			} else {
				rtpTotal += p.getLength();
				box.log("MIRROR rtp " + p.getLength() + " bytes (total " + rtpTotal + ")");
			}
		});
	}

	private void serve(Socket s) {
		box.log("MIRROR connect from " + s.getRemoteSocketAddress());
		long total = 0;
		try {
			InputStream in = new BufferedInputStream(s.getInputStream(), 65536);
			OutputStream out = s.getOutputStream();
			byte[] buf = new byte[65536];
			while (true) {
				in.mark(8);
				int first = in.read();
				if (first < 0) {
					break;
				}
				in.reset();
				if (first >= 'A' && first <= 'Z' && looksLikeRequest(in)) {
					request(in, out);
					continue;
				}
				int n = in.read(buf);
				if (n < 0) {
					break;
				}
				total += n;
				box.log("MIRROR data " + n + " bytes (total " + total + ")");
			}
		} catch (IOException e) {
			// connection ended
		} finally {
			box.close(s);
			if (!box.stopped()) {
				box.log("MIRROR disconnect, " + total + " stream bytes");
			}
		}
	}

	/** True when the buffered bytes start with "<METHOD> " in capitals. */
	private static boolean looksLikeRequest(InputStream in) throws IOException {
		in.mark(32);
		byte[] b = new byte[32];
		int n = in.read(b);
		in.reset();
		for (int i = 0; i < n; i++) {
			int c = b[i];
			if (c == ' ') {
				return i >= 3;
			}
			if (!(c >= 'A' && c <= 'Z') && c != '_') {
				return false;
			}
		}
		return false;
	}

	private void request(InputStream in, OutputStream out) throws IOException {
		String requestLine = line(in);
		String cseq = "0";
		String session = null;
		int contentLength = 0;
		String h;
		while ((h = line(in)) != null && !h.isEmpty()) {
			int c = h.indexOf(':');
			if (c <= 0) {
				continue;
			}
			String k = h.substring(0, c).trim();
			String v = h.substring(c + 1).trim();
			if (k.equalsIgnoreCase("CSeq")) {
				cseq = v;
			} else if (k.equalsIgnoreCase("Content-Length")) {
				contentLength = Integer.parseInt(v);
			} else if (k.equalsIgnoreCase("Session")) {
				session = v;
			}
		}
		byte[] body = in.readNBytes(contentLength);
		box.log("MIRROR RTSP " + requestLine.replace(" RTSP/1.0", "") + " CSeq " + cseq
				+ (body.length > 0 ? " body " + body.length + " bytes" : ""));
		String method = requestLine.split(" ")[0];
		StringBuilder r = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: ").append(cseq).append("\r\n");
		if (method.equals("OPTIONS")) {
			r.append("Public: OPTIONS, ANNOUNCE, DESCRIBE, SETUP, PLAY, RECORD, PAUSE, TEARDOWN, GET_PARAMETER, SET_PARAMETER\r\n");
		}
		if (session != null || method.equals("SETUP")) {
			r.append("Session: ").append(session != null ? session : "12345678").append("\r\n");
		}
		r.append("\r\n");
		out.write(r.toString().getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
	}
}
