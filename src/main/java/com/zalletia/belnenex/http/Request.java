/*
 * Mutable holder for one HTTP request: method, URL, version, session id, raw body and three string
 * maps for headers, parameters and files. Nothing here parses; other code fills it through the
 * setters and add methods. getHeader and getParm ignore case by scanning every entry, while
 * getContentLength and getContentType look up exact keys.
 */
package com.zalletia.belnenex.http;

import java.util.HashMap;
import java.util.Map;

public class Request {

	private String httpVersion = "1.1";

	private String method;

	private String jsessionId;

	private String url;

	/**
	 * Keys keep the case they were added with: the same exact name replaces the value, but names
	 * differing only in case are stored side by side.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();

	private final Map<String, String> parms = new HashMap<String, String>();

	private final Map<String, String> files = new HashMap<String, String>();

	private byte body[];

	public Request() {
	}

	public String getHeader(String name) {
		// With two keys that differ only in case, whichever the HashMap yields first wins, which
		// is not defined by insertion order.
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			if (name.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getParm(String name) {
		for (Map.Entry<String, String> entry : parms.entrySet()) {
			if (name.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	public void addParm(String key, String value) {
		parms.put(key, value);
	}

	public byte[] getBody() {
		return body;
	}

	public String getContentLength() {
		// Exact-key lookup: a header stored as "content-length" is missed here, though
		// getHeader("Content-Length") finds it.
		return headers.get("Content-Length");
	}

	public String getContentType() {
		return headers.get("Content-Type");
	}

	/**
	 * The live map is returned, so a caller's puts change this request directly.
	 */
	public Map<String, String> getFiles() {
		return files;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getHttpVersion() {
		return httpVersion;
	}

	public String getJsessionid() {
		return jsessionId;
	}

	public String getMethod() {
		return method;
	}

	public Map<String, String> getParms() {
		return parms;
	}

	public String getUrl() {
		return url;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public void setHttpVersion(String httpVersion) {
		this.httpVersion = httpVersion;
	}

	public void setJsessionid(String jsessionid) {
		this.jsessionId = jsessionid;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
