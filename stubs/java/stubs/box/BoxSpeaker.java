/*
 * Part of the TV box stand-in (see BoxStandIn): the speaker port (UDP, on 127.0.0.2). Takes the raw
 * PCM datagrams that E-MyLive's AudioSendThread sends (16-bit mono, 11025 Hz, 320 bytes each) and
 * logs each as "SPEAKER pcm <n> bytes (total <t>)".
 */
package stubs.box;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

class BoxSpeaker {
	private final BoxStandIn box;

	BoxSpeaker(BoxStandIn box) {
		this.box = box;
	}

	/** Binds the speaker port (0 = any free port) and returns it. */
	int start(int port) throws IOException {
		DatagramSocket s = BoxStandIn.datagramSocket(BoxStandIn.BOX_HOST, port);
		box.track(s);
		box.thread("speaker", () -> {
			byte[] buf = new byte[65536];
			long total = 0;
			while (!s.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (IOException e) {
					if (s.isClosed()) {
						break;
					}
					continue;
				}
				total += p.getLength();
				box.log("SPEAKER pcm " + p.getLength() + " bytes (total " + total + ")");
			}
		});
		return s.getLocalPort();
	}
}
