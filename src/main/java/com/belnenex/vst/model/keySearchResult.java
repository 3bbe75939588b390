/*
 * Wrapper for a keyword search response, holding a status code and a VideoList page of results,
 * and it has no ignoreUnknown annotation.
 */
package com.belnenex.vst.model;

public class keySearchResult {
	int code;
	VideoList data;

	public int getCode() {
		return code;
	}

	public VideoList getData() {
		return data;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(VideoList data) {
		this.data = data;
	}

}
