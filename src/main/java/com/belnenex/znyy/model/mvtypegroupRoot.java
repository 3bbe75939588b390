/*
 * Top-level type group response with an int code (0 when absent) and an mvtypegroupData payload
 * (null when absent).
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class mvtypegroupRoot {
	private int code;
	private mvtypegroupData data;

	public int getCode() {
		return code;
	}

	public mvtypegroupData getData() {
		return data;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(mvtypegroupData data) {
		this.data = data;
	}
}
