/*
 * Part of the TV box stand-in (see BoxStandIn): the TCP control port. Reads the app's
 * "Name\r\n<payload>\r\n\r\n" messages, logs each as "TCP <Name> <fields>" (CR LF shown as spaces),
 * keeps the state they set, and answers the queries (MediaControl get*, serverinfo, ImageControl
 * imagecurrentpos, CopyControl copypos, GETFBINFO) in the formats that the app parses. Commands get
 * no answer, as the app reads none. On Openfile/Savefile/OpenImages it fetches the file from the
 * phone's file server (port from auth) and logs its size.
 */
package stubs.box;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

class BoxControl {
	private final BoxStandIn box;
	private final BoxState st;

	BoxControl(BoxStandIn box) {
		this.box = box;
		this.st = box.state;
	}

	/** Binds the control port on the box's address and on 127.0.0.1; returns the port. */
	int start(int port) throws IOException {
		return box.listen(port, "control", this::serve);
	}

	private void serve(Socket s) {
		box.log("TCP connect from " + s.getRemoteSocketAddress());
		synchronized (st) {
			st.phoneHost = s.getInetAddress().getHostAddress();
		}
		try {
			s.setTcpNoDelay(true);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				pending.write(buf, 0, n);
				byte[] all = pending.toByteArray();
				int start = 0;
				int end;
				while ((end = indexOf(all, start)) >= 0) {
					String msg = new String(all, start, end - start, StandardCharsets.UTF_8);
					start = end + 4;
					String reply = handle(msg);
					synchronized (st) {
						if (st.repliesEnded && !s.isOutputShutdown()) {
							s.shutdownOutput();
						}
					}
					if (reply != null && !s.isOutputShutdown()) {
						out.write(reply.getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
				}
				pending.reset();
				pending.write(all, start, all.length - start);
			}
		} catch (IOException e) {
			// connection ended
		} finally {
			box.close(s);
			if (!box.stopped()) {
				box.log("TCP disconnect " + s.getRemoteSocketAddress());
			}
		}
	}

	private static int indexOf(byte[] a, int from) {
		for (int i = from; i + 3 < a.length; i++) {
			if (a[i] == '\r' && a[i + 1] == '\n' && a[i + 2] == '\r' && a[i + 3] == '\n') {
				return i;
			}
		}
		return -1;
	}

	/** Handles one message (without its final CR LF CR LF); returns the answer or null. */
	String handle(String msg) {
		box.log("TCP " + msg.replace("\r\n", " ").trim());
		String[] lines = msg.split("\r\n", -1);
		String name = lines[0].trim();
		String arg = lines.length > 1 ? lines[1].trim() : "";
		String[] words = arg.split(" +");
		synchronized (st) {
			switch (name) {
			case "sayHello":
				st.phoneModel = arg;
				return null;
			case "auth":
				// <external storage path> <http port> <password>
				st.phoneStorage = words[0];
				if (words.length > 1) {
					try {
						st.phoneHttpPort = Integer.parseInt(words[1]);
					} catch (NumberFormatException e) {
					}
				}
				return null;
			case "sayByebye":
				st.phoneModel = null;
				return null;
			case "Openfile":
				openFile(words);
				return null;
			case "Savefile":
				saveFile(words);
				return null;
			case "OpenLink":
				st.openLink = arg;
				return null;
			case "OpenImages":
				openImages(lines);
				return null;
			case "MediaControl":
				return media(words);
			case "serverinfo":
				return "version:" + st.version;
			case "ImageControl":
				return image(words);
			case "CopyControl":
				if (words[0].equals("copypos")) {
					return "getCopyProgress\r\n" + st.copyName + "\r\n" + st.copyPercent + "\r\n" + st.copyWhere;
				}
				return null;
			case "GETFBINFO":
				return "1280\r\n720";
			case "ScreenCap":
				st.mylive = arg.equals("start");
				return null;
			case "ControlWifi":
				// <bssid>\r\n<pwd>\r\n<ssid>\r\n<open>\r\n<force>
				st.wifi = lines.length > 3 ? lines[3] : arg;
				return null;
			case "OpenWifiAP":
				st.apOpen = arg.equals("1");
				return null;
			case "KEYEVENT":
				key(arg, lines.length > 2 && lines[2].equals("longpress"));
				return null;
			case "CONTENT":
				content(arg, lines.length > 2 ? lines[2] : "");
				return null;
			case "STARTAPPEVNET":
				st.foregroundApp = arg;
				return null;
			case "uninstallApp":
				st.installed.remove(arg);
				if (arg.equals(st.foregroundApp)) {
					st.foregroundApp = null;
				}
				return null;
			case "DRAW":
				st.drawing = arg.equals("1");
				return null;
			default:
				// TOUCHEVENT, MIRRORTOUCHEVENT, SLIDEEVENT, SWICHEVENT, AIRMOUSEEVNET, GYROSCOPEEVENT,
				// MOUSEENABLEEVENT, TOUCHLOGNPRESS, STARTIFLYTEKVOICE, STOPIFLYTEKVOICE, IS_PAINT,
				// POINTS, PAINT_MSG, PEN_STYLE, PEN_COLOR, PEN_SIZE, CheckMounted, ...: logged only
				return null;
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String fileName(String path) {
		String p = decode(path);
		return p.substring(p.lastIndexOf('/') + 1);
	}

	private void openFile(String[] w) {
		// Open <encoded path> <mime> [<prev> <next>]
		if (w.length < 2) {
			return;
		}
		String path = w[1];
		String mime = w.length > 2 ? w[2] : "";
		if (mime.startsWith("image")) {
			st.imageName = fileName(path);
			st.imagePrev = w.length > 3 ? fileName(w[3]) : null;
			st.imageNext = w.length > 4 ? fileName(w[4]) : null;
		} else {
			st.openPath = decode(path);
			st.openMime = mime;
			st.media.open(st.defaultDuration);
		}
		fetch(path, false);
	}

	private void saveFile(String[] w) {
		// Save <encoded path> <mime>
		if (w.length < 2) {
			return;
		}
		st.copyName = fileName(w[1]);
		st.copyPercent = 0;
		st.copyWhere = "C";
		fetch(w[1], true);
	}

	private void openImages(String[] lines) {
		// OpenImages\r\n<i>\r\n<n>\r\n<dir>\r\n<Q>\r\n0\r\n<encoded [name.jpg]>
		if (lines.length < 7) {
			return;
		}
		String dir = lines[3];
		String list = decode(lines[6]);
		if (list.startsWith("[") && list.endsWith("]")) {
			for (String item : list.substring(1, list.length() - 1).split(",")) {
				String f = item.trim();
				if (!f.isEmpty()) {
					st.imageName = fileName(f);
					fetch(dir + "/" + URLEncoder.encode(f, StandardCharsets.UTF_8), false);
				}
			}
		}
	}

	private String media(String[] w) {
		BoxState.PlayClock m = st.media;
		int pos = !m.open ? -1 : m.ended() ? -2 : m.position();
		int dur = m.open ? m.duration : 0;
		switch (w[0]) {
		case "play":
			if (m.open) {
				m.play();
			}
			return null;
		case "pause":
			m.pause();
			return null;
		case "finish":
			m.stop();
			st.openPath = null;
			return null;
		case "seekTo":
			if (w.length > 1) {
				m.seek(parse(w[1], 0));
			}
			return null;
		case "setVolume":
			if (w.length > 1) {
				st.volume = Math.max(0, Math.min(st.maxVolume, parse(w[1], st.volume)));
			}
			return null;
		case "getPlayingInfo":
			// at least four integers: duration, position, volume, max volume
			return "getPlayingInfo\r\n" + dur + "\r\n" + pos + "\r\n" + st.volume + "\r\n" + st.maxVolume;
		case "getMediaDuration":
		case "getCurrentPosition":
		case "getCurrentVolume":
			return "CurrentPosition:" + pos + "/CurrentVolume:" + st.volume + "/" + st.maxVolume + "MediaDuration:" + dur;
		case "getDuration":
			return String.valueOf(dur);
		case "getCurrentPos":
			return String.valueOf(pos);
		case "getVolume":
			return st.volume + "/" + st.maxVolume;
		default:
			return null;
		}
	}

	private String image(String[] w) {
		switch (w[0]) {
		case "imagecurrentpos":
			// "@" = ready; "<name>$" = still showing that image
			return st.imageName == null ? "@" : "@" + st.imageName + "$";
		case "finish":
			st.imageName = null;
			st.imageOp = null;
			return null;
		default:
			// rotate N, scale s cx cy, translate a b c, play, theme
			st.imageOp = String.join(" ", w);
			return null;
		}
	}

	private void key(String code, boolean longPress) {
		st.lastKey = code + (longPress ? " long" : "");
		int k = parse(code, -1);
		if (k == 24) {
			st.volume = Math.min(st.maxVolume, st.volume + 1);
		} else if (k == 25) {
			st.volume = Math.max(0, st.volume - 1);
		} else if (k == 164) {
			st.volume = 0;
		} else if (k == 67 && !st.text.isEmpty()) {
			st.text = st.text.substring(0, st.text.length() - 1);
		}
	}

	private void content(String mode, String body) {
		// mode 0: "<oldLen> <text>" replaces the last oldLen characters; mode 1: "0 <text>" appends
		int sp = body.indexOf(' ');
		int oldLen = sp > 0 ? parse(body.substring(0, sp), 0) : 0;
		String t = sp >= 0 ? body.substring(sp + 1) : body;
		if (mode.equals("0")) {
			st.text = st.text.substring(0, Math.max(0, st.text.length() - oldLen)) + t;
		} else {
			st.text = st.text + t;
		}
	}

	private static int parse(String s, int dflt) {
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** Fetches http://<phone>:<auth port>/<path> as a box would, logging its size. */
	private void fetch(String encodedPath, boolean save) {
		final String host = st.phoneHost;
		final int port = st.phoneHttpPort;
		final String name = fileName(encodedPath);
		box.thread("fetch", () -> {
			if (port <= 0) {
				box.log("FETCH " + decode(encodedPath) + " failed: no auth port");
				return;
			}
			String p = encodedPath.startsWith("/") ? encodedPath : "/" + encodedPath;
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL("http://" + host + ":" + port + p).openConnection(Proxy.NO_PROXY);
				c.setConnectTimeout(3000);
				c.setReadTimeout(5000);
				int code = c.getResponseCode();
				long total = c.getContentLengthLong();
				InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
				long size = 0;
				byte[] buf = new byte[16384];
				int n;
				while (in != null && (n = in.read(buf)) > 0) {
					size += n;
					if (save && code < 400 && total > 0) {
						synchronized (st) {
							if (name.equals(st.copyName)) {
								st.copyPercent = (int) Math.min(99, size * 100 / total);
							}
						}
					}
				}
				if (in != null) {
					in.close();
				}
				if (save && code < 400) {
					synchronized (st) {
						if (name.equals(st.copyName)) {
							st.copyPercent = 100;
							st.copyWhere = "T";
						}
					}
				}
				box.log("FETCH " + decode(encodedPath) + " HTTP " + code + " " + size + " bytes"
						+ (save ? " saved to /Upload/" + name : ""));
			} catch (IOException e) {
				box.log("FETCH " + decode(encodedPath) + " failed: " + e);
			} finally {
				if (c != null) {
					c.disconnect();
				}
			}
		});
	}
}
