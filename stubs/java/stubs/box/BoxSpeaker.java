/*
 * Part of the TV box stand-in (see BoxStandIn): the speaker port (UDP, on 127.0.0.2). Takes the raw
 * PCM datagrams that E-MyLive's AudioSendThread sends (16-bit mono, 11025 Hz, 320 bytes each) and
 * logs each as "SPEAKER pcm <n> bytes (total <t>)".
 */
package stubs.box;

import java.io.IOException;
import java.net.DatagramSocket;

class BoxSpeaker {
	private final BoxStandIn box;
	private long total;

	BoxSpeaker(BoxStandIn box) {
		this.box = box;
	}

	/** Binds the speaker port (0 = any free port) and returns it. */
	int start(int port) throws IOException {
		DatagramSocket s = BoxStandIn.datagramSocket(BoxStandIn.BOX_HOST, port);
		box.receive(s, "SPEAKER", p -> {
			total += p.getLength();
			box.log("SPEAKER pcm " + p.getLength() + " bytes (total " + total + ")");
		});
		return s.getLocalPort();
	}
}
