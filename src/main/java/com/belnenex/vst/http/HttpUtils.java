/*
 * Fetches a URL with a plain GET through HttpURLConnection and reads the whole body into memory;
 * getString decodes those bytes as UTF-8. A status other than 200, a timeout and an I/O error all
 * give null.
 */
package com.belnenex.vst.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Blocking HTTP GET for the older VST requests. params and headers are not used: every caller
 * passes null for both. Returns null on any failure.
 */
public class HttpUtils {

	public static byte[] getBytes(String url, Map<String, String> params, Map<String, String> headers) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			// Only status 200 counts, so a 204 or 206 also returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// The loop stops at -1, which marks the end of the stream.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Because disconnect is in finally, it runs on every path, including the early
			// returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String getString(String url, Map<String, String> params, Map<String, String> headers) {
		byte[] data = getBytes(url, params, headers);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
