/*
 * Top-level type list response with an int code (0 when absent) and an mvtypelistData payload
 * (null when absent).
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class mvtypelistRoot {
	private int code;
	private mvtypelistData data;
	public int getCode() {
		return code;
	}
	public mvtypelistData getData() {
		return data;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public void setData(mvtypelistData data) {
		this.data = data;
	}
}
