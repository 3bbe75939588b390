/*
 * Top-level detail response with an int code and a movieDetailData payload. Reach the movie
 * through getData().getInfo(), checking each level for null.
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class movieDetailRoot {
	private int code;
	private movieDetailData data;

	public int getCode() {
		return code;
	}

	public movieDetailData getData() {
		return data;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(movieDetailData data) {
		this.data = data;
	}

}
