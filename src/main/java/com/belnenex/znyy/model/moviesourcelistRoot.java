/*
 * Top-level source list response with an int code (0 when absent) and a moviesourcelistData
 * payload (null when absent).
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class moviesourcelistRoot {
	private int code;
	private moviesourcelistData data;
	public int getCode() {
		return code;
	}
	public moviesourcelistData getData() {
		return data;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public void setData(moviesourcelistData data) {
		this.data = data;
	}
}
