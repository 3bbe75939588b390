/*
 * Top-level wrapper for a detail response, pairing a status code with one Detail record.
 */
package com.belnenex.vst.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoDetailInfo {
	/**
	 * These fields are package-private, so outside code reaches them through the public accessors.
	 */
	int code;
	Detail data;

	public int getCode() {
		return code;
	}

	public Detail getData() {
		return data;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(Detail data) {
		this.data = data;
	}
}
