/*
 * Top-level wrapper for a playback-source response, holding a status code and a VideoSourceData
 * payload.
 */
package com.belnenex.vst.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoSource {
	/**
	 * The code is a String here, unlike the int code in the other wrappers.
	 */
	String code;
	VideoSourceData data;

	public String getCode() {
		return code;
	}

	public VideoSourceData getData() {
		return data;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setData(VideoSourceData data) {
		this.data = data;
	}

}
