/*
 * Top-level top list response with an int code (0 when absent) and a toplistData payload (null
 * when absent).
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class toplistRoot {
	private int code;
	private toplistData data;

	public int getCode() {
		return code;
	}

	public toplistData getData() {
		return data;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(toplistData data) {
		this.data = data;
	}
}
