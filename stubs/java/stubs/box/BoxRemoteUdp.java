/*
 * Part of the TV box stand-in (see BoxStandIn): UDP 12305 (the remote) and 12306 (the player), on
 * 127.0.0.2. Message layout (unnamed.RemoteMessage): int32 type, 0, 0, int32 body length, 0, body.
 *  12305: 257 sensor data (int32 sensor type + float32 values), 258/259 accelerometer on/off,
 *         260/261 gyroscope on/off: logged and kept. showKeyboard() sends 1536 to the phone's 12305.
 *  12306: 1792 playpause=0|1 (0 play, 1 pause), 1793 mvname=..&mvid=.. (play a title),
 *         1794 channel_name=.. (play a channel), 1795 status poll -> reply type 1795 with
 *         "duration=<ms>&position=<ms>&playstate=<1 playing|2 paused|0 stopped|-2 error>" to the
 *         sender's address, port 12306; 1796 seekto=<ms>, 1797 playsetkeycode=<key>, 1798 stop.
 */
package stubs.box;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class BoxRemoteUdp {
	static final int VST_DURATION = 5400000;
	private final BoxStandIn box;
	private final BoxState st;
	private DatagramSocket sender;

	BoxRemoteUdp(BoxStandIn box) {
		this.box = box;
		this.st = box.state;
	}

	void start() throws IOException {
		listen(BoxStandIn.datagramSocket(BoxStandIn.BOX_HOST, BoxStandIn.REMOTE_PORT), BoxStandIn.REMOTE_PORT);
		DatagramSocket player = BoxStandIn.datagramSocket(BoxStandIn.BOX_HOST, BoxStandIn.PLAYER_PORT);
		listen(player, BoxStandIn.PLAYER_PORT);
		sender = player;
	}

	private void listen(DatagramSocket s, int port) {
		box.receive(s, "UDP" + port, p -> {
			if (p.getLength() < 20) {
				box.log("UDP" + port + " short packet " + p.getLength() + " bytes from " + p.getSocketAddress());
				return;
			}
			byte[] d = p.getData();
			int type = BoxUdp48689.readInt(d, 0);
			int n = Math.max(0, Math.min(BoxUdp48689.readInt(d, 12), p.getLength() - 20));
			byte[] body = new byte[n];
			System.arraycopy(d, 20, body, 0, n);
			if (port == BoxStandIn.REMOTE_PORT) {
				remote(type, body, p);
			} else {
				player(type, new String(body, StandardCharsets.UTF_8), p);
			}
		});
	}

	private void remote(int type, byte[] body, DatagramPacket p) {
		StringBuilder sb = new StringBuilder("UDP12305 " + type);
		synchronized (st) {
			st.phoneHost = p.getAddress().getHostAddress();
			switch (type) {
			case 257:
				if (body.length >= 4) {
					sb.append(" sensor ").append(BoxUdp48689.readInt(body, 0));
					for (int i = 4; i + 4 <= body.length; i += 4) {
						sb.append(' ').append(Float.intBitsToFloat(BoxUdp48689.readInt(body, i)));
					}
				}
				break;
			case 258:
			case 259:
				st.accelerometerOn = type == 258;
				sb.append(" accelerometer ").append(type == 258 ? "on" : "off");
				break;
			case 260:
			case 261:
				st.gyroscopeOn = type == 260;
				sb.append(" gyroscope ").append(type == 260 ? "on" : "off");
				break;
			default:
				sb.append(' ').append(new String(body, StandardCharsets.UTF_8));
			}
		}
		box.log(sb.toString());
	}

	private void player(int type, String body, DatagramPacket p) {
		box.log("UDP12306 " + type + " " + body);
		Map<String, String> q = params(body);
		String reply = null;
		synchronized (st) {
			BoxState.PlayClock v = st.vst;
			switch (type) {
			case 1792:
				if ("1".equals(q.get("playpause"))) {
					v.pause();
				} else if (v.open) {
					v.play();
				}
				break;
			case 1793:
				st.vstTitle = q.getOrDefault("mvname", q.get("mvid"));
				st.vstErrorState = false;
				v.open(VST_DURATION);
				v.seek(parseInt(q.get("playtime"), 0));
				break;
			case 1794:
				st.vstTitle = q.get("channel_name");
				st.vstErrorState = false;
				v.open(0);
				break;
			case 1795:
				int state = st.vstErrorState ? -2 : !v.open || v.ended() ? 0 : v.playing ? 1 : 2;
				reply = "duration=" + v.duration + "&position=" + v.position() + "&playstate=" + state;
				break;
			case 1796:
				v.seek(parseInt(q.get("seekto"), v.position()));
				break;
			case 1797:
				st.lastKey = q.get("playsetkeycode");
				break;
			case 1798:
				v.stop();
				st.vstTitle = null;
				break;
			default:
				break;
			}
		}
		if (reply != null) {
			send(p.getAddress(), BoxStandIn.PLAYER_PORT, 1795, reply);
		}
	}

	/** Sends a message of the given type to the phone (the last address it spoke from) on port. */
	void sendToPhone(int port, int type, String body) {
		String host;
		synchronized (st) {
			host = st.phoneHost;
		}
		try {
			send(InetAddress.getByName(host), port, type, body);
		} catch (IOException e) {
			box.log("SEND " + type + " failed: " + e);
		}
	}

	private void send(InetAddress to, int port, int type, String body) {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		byte[] d = new byte[20 + b.length];
		BoxUdp48689.writeInt(d, 0, type);
		BoxUdp48689.writeInt(d, 12, b.length);
		System.arraycopy(b, 0, d, 20, b.length);
		try {
			sender.send(new DatagramPacket(d, d.length, to, port));
			if (type != 1795) {
				box.log("SENT " + type + " to " + to.getHostAddress() + ":" + port);
			}
		} catch (IOException e) {
			box.log("SEND " + type + " to " + to + ":" + port + " failed: " + e);
		}
	}

	private static Map<String, String> params(String body) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				m.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		return m;
	}

	private static int parseInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}
}
