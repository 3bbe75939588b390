/*
 * Top-level object of the channel-play JSON: an integer code and the channelplayData holding the
 * header and play entries. Unknown JSON keys are ignored.
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class channelplayRoot {
	private int code;
	private channelplayData data;

	public int getCode() {
		return code;
	}

	public channelplayData getData() {
		return data;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(channelplayData data) {
		this.data = data;
	}

}
