/*
 * Top-level movie list response with an int code (0 when absent) and a movielistData payload (null
 * when absent).
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class movielistRoot {
	private int code;
	private movielistData data;

	public int getCode() {
		return code;
	}

	public movielistData getData() {
		return data;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(movielistData data) {
		this.data = data;
	}
	
}
