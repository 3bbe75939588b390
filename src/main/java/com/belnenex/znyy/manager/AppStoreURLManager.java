package com.belnenex.znyy.manager;

import com.zalletia.belnenex.ContextApp;

import java.security.MessageDigest;

import net.tsz.afinal.http.AjaxParams;

/**
 * Builds the app store's request parameters (the store's /v1/*.json API) and the URLs on the TV box,
 * whose HTTP server lists the installed and downloading apps and serves their icons.
 */
public class AppStoreURLManager {

	// the port of the box's HTTP server
	public static final int BOX_HTTP_PORT = 8090;

	/**
	 * A URL on the connected box: http://<box ip>:8090<path>.
	 */
	public static String buildUrl(String path) {
		// The IP is read on every call, so a URL built before a reconnect still points at the
		// previous box.
		return "http://" + ContextApp.getInstance().getIp() + ":" + BOX_HTTP_PORT + path;
	}

	/**
	 * The parameters every store request carries: a time stamp and a signature over it.
	 */
	public static AjaxParams signedParams() {
		AjaxParams params = new AjaxParams();
		// Seconds, not milliseconds: 12345678 ms becomes "12345".
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		params.put("ts", ts);
		// The sign is the 32-character lowercase hex MD5 of the ts string alone, or "" if hashing
		// fails.
		params.put("sign", md5(ts));
		return params;
	}

	// search by keyword (code 51)
	public static AjaxParams searchParams(String keyword, int page) {
		AjaxParams params = signedParams();
		params.put("keyword", keyword);
		params.put("page", String.valueOf(page));
		return params;
	}

	// the apps of a category (code 50)
	public static AjaxParams searchParams(int term, int page) {
		AjaxParams params = signedParams();
		params.put("term", String.valueOf(term));
		params.put("page", String.valueOf(page));
		return params;
	}

	// one app by its id (code 52)
	public static AjaxParams appDetailParams(String id) {
		AjaxParams params = signedParams();
		params.put("id", id);
		return params;
	}

	// asks the box to download and install an app (code 65)
	public static AjaxParams urlTitleParams(String url, String title) {
		// Unlike the store requests, this one carries no ts or sign.
		AjaxParams params = new AjaxParams();
		params.put("url", url);
		params.put("title", title);
		return params;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff turns a negative byte into 0..255, so every byte prints as two hex
				// digits; for example, -1 gives "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// The request is then still sent, with an empty sign.
			return "";
		}
	}
}
