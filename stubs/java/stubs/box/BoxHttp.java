/*
 * Part of the TV box stand-in (see BoxStandIn): the box's HTTP server on port 8090 (127.0.0.2 and
 * 127.0.0.1), written on plain sockets. Answers from the app list the box keeps (BoxState):
 *   GET /apkmanager/getinstalledapks     (request code 64) -> JSON list in ApkInstatlledInfo's shape
 *   GET /apkmanager/getdownloadingapks   (request code 66) -> JSON list in AppStoreDownload's shape
 *   GET|POST /apkmanager/downloadapk?url=<download url>&title=<package> (request code 65; also
 *       package_name=) -> starts a download: the app is listed as downloading, then installed after
 *       setDownloadMillis (default 3 s); answers the new download as a JSON object
 *   GET /apkmanager/icon/<package>.png   -> a small solid PNG (the icon_url of installed apps)
 * Other paths that name "installed"/"downloading"/"download" are taken the same way; the rest get 404.
 */
package stubs.box;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

class BoxHttp {
	private final BoxStandIn box;
	private final BoxState st;

	BoxHttp(BoxStandIn box) {
		this.box = box;
		this.st = box.state;
	}

	void start() throws IOException {
		box.listen(BoxStandIn.HTTP_PORT, "http", this::serve);
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(10000);
			InputStream in = s.getInputStream();
			String requestLine = line(in);
			if (requestLine == null || requestLine.isEmpty()) {
				return;
			}
			int contentLength = 0;
			String h;
			while ((h = line(in)) != null && !h.isEmpty()) {
				int c = h.indexOf(':');
				if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Content-Length")) {
					contentLength = Integer.parseInt(h.substring(c + 1).trim());
				}
			}
			byte[] body = in.readNBytes(contentLength);
			String[] parts = requestLine.split(" ");
			String method = parts[0];
			String target = parts.length > 1 ? parts[1] : "/";
			int qm = target.indexOf('?');
			String path = qm >= 0 ? target.substring(0, qm) : target;
			Map<String, String> params = new LinkedHashMap<>();
			if (qm >= 0) {
				parse(target.substring(qm + 1), params);
			}
			if (body.length > 0) {
				parse(new String(body, StandardCharsets.UTF_8), params);
			}
			respond(s.getOutputStream(), method, path, target, params);
		} catch (IOException | RuntimeException e) {
			box.log("HTTP error: " + e);
		} finally {
			box.close(s);
		}
	}

	private void respond(OutputStream out, String method, String path, String target, Map<String, String> params)
			throws IOException {
		String lower = path.toLowerCase();
		if (lower.startsWith("/apkmanager/icon/")) {
			box.log("HTTP " + method + " " + target + " -> 200 png");
			write(out, 200, "image/png", icon(path.substring("/apkmanager/icon/".length())));
			return;
		}
		String json;
		String what;
		synchronized (st) {
			st.settleDownloads();
			if (lower.contains("downloading")) {
				json = downloading();
				what = st.downloads.size() + " downloading";
			} else if (lower.contains("installed") || lower.contains("getinstall") || lower.contains("getapks")) {
				json = installed();
				what = st.installed.size() + " installed";
			} else if (lower.contains("download") || lower.contains("install")) {
				String pkg = first(params, "title", "package_name", "pkg", "packageName");
				String url = first(params, "url", "download_url", "downloadUri");
				if (pkg == null || pkg.isEmpty()) {
					box.log("HTTP " + method + " " + target + " -> 400 no package");
					write(out, 400, "application/json", "{\"error\":\"no package\"}".getBytes(StandardCharsets.UTF_8));
					return;
				}
				BoxState.Download d = null;
				for (BoxState.Download e : st.downloads) {
					if (e.pkg.equals(pkg)) {
						d = e;
					}
				}
				if (d == null) {
					d = new BoxState.Download();
					d.pkg = pkg;
					d.url = url;
					d.total = st.downloadTotal;
					st.downloads.add(d);
				}
				json = download(d);
				what = "download started " + pkg + " from " + url;
			} else {
				box.log("HTTP " + method + " " + target + " -> 404");
				write(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		box.log("HTTP " + method + " " + target + " -> 200 " + what);
		write(out, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private String installed() {
		StringBuilder sb = new StringBuilder("[");
		for (Map.Entry<String, String[]> e : st.installed.entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			String[] v = e.getValue();
			sb.append("{\"app_name\":").append(q(v[0])).append(",\"package_name\":").append(q(e.getKey()))
					.append(",\"versionName\":").append(q(v[1])).append(",\"versionCode\":").append(v[2])
					.append(",\"apkinfo_flag\":0,\"icon_url\":").append(q("/apkmanager/icon/" + e.getKey() + ".png"))
					.append('}');
		}
		return sb.append(']').toString();
	}

	private String downloading() {
		StringBuilder sb = new StringBuilder("[");
		for (BoxState.Download d : st.downloads) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(download(d));
		}
		return sb.append(']').toString();
	}

	private String download(BoxState.Download d) {
		return "{\"totalSizeBytes\":" + d.total + ",\"bytesDownloadedSoFar\":" + st.downloaded(d)
				+ ",\"package_name\":" + q(d.pkg) + ",\"localFilename\":" + q("/sdcard/Download/" + d.pkg + ".apk")
				+ ",\"downloadUri\":" + q(d.url) + "}";
	}

	private static String q(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static byte[] icon(String name) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String first(Map<String, String> m, String... keys) {
		for (String k : keys) {
			if (m.containsKey(k)) {
				return m.get(k);
			}
		}
		return null;
	}

	private static void parse(String query, Map<String, String> into) {
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				try {
					into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				} catch (Exception e) {
					into.put(pair.substring(0, i), pair.substring(i + 1));
				}
			}
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		if (c < 0 && b.size() == 0) {
			return null;
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	private static void write(OutputStream out, int code, String type, byte[] body) throws IOException {
		String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Request";
		String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}
}
