/*
 * Pairs a status string and a list of full appDetails entries with an extra-data object. It has
 * plain accessors only and no parcel support, unlike appSearch, which holds overviews instead.
 */
package com.belnenex.znyy.model;

import java.util.List;

public class appsFromSearch {
	private String status;
	private List<appDetails> data;
	private appSearchExtraData extra_data;

	public List<appDetails> getData() {
		return data;
	}

	public appSearchExtraData getExtra_data() {
		return extra_data;
	}

	public String getStatus() {
		return status;
	}

	public void setData(List<appDetails> data) {
		this.data = data;
	}

	public void setExtra_data(appSearchExtraData extra_data) {
		this.extra_data = extra_data;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
