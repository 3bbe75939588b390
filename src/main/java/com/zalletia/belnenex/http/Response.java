/*
 * Describes an HTTP response for other code to write: a status code (200 by default), a version, a
 * header map, and a body held as a stream with a byte count. setBody wraps a byte array and takes
 * its length, while setBodyStream takes a stream and a size from the caller. getDate formats the
 * current moment as an HTTP date.
 */
package com.zalletia.belnenex.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Response {

	/**
	 * Locale.US keeps day and month names in English on any device, and 'd' is not zero-padded, so
	 * day 3 prints as "3".
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	
	static{
		// Without this, the formatter would use the device time zone while the pattern still
		// prints the literal GMT.
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	private int statusCode = 200;

	private String httpVersion = "1.1";
	
	private InputStream body;
	
	private final Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Stays 0 until a body is set, matching a null body.
	 */
	private long bodySize = 0;

	public Response() {
	}

	/**
	 * The size is stored as given and never checked against what the stream actually holds.
	 */
	public void setBodyStream(InputStream inputStream, long size) {
		this.body = inputStream;
		this.bodySize = size;
	}
	
	public Response(int statusCode) {
		this.statusCode = statusCode;
	}

	public void removeHeader(String key) {
		headers.remove(key);
	}

	public void addHeader(String key, String value) {
		headers.put(key, value);
	}

	public InputStream getBody() {
		return body;
	}

	public long getBodySize() {
		return bodySize;
	}

	public String getDate() {
		return DATE_FORMAT.format(new Date());
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * @return the httpVersion
	 */
	public String getHttpVersion() {
		return httpVersion;
	}

	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public void setBody(byte[] body) {
		// A null array leaves any earlier body and size as they were.
		if (body != null) {
			this.body = new ByteArrayInputStream(body);
			this.bodySize = body.length;
		}
		
	}
	
	public void setContentType(String value) {
		headers.put("Content-Type", value);
	}

	public void setHttpVersion(String httpVersion) {
		this.httpVersion = httpVersion;
	}
	
    public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

}
