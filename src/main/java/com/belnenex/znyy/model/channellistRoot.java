/*
 * Top-level object of the channel-list JSON: an integer code and the data object that holds the
 * info header and the channel lists.
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class channellistRoot {

	private int code;
	private channellistData data;

	public int getCode() {
		return code;
	}

	public channellistData getData() {
		return data;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(channellistData data) {
		this.data = data;
	}
}
