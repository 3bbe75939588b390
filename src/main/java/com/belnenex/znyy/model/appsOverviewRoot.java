/*
 * Pairs an integer code with a list of app overviews; it is a plain holder with getters and
 * setters and no parcel support.
 */
package com.belnenex.znyy.model;

import java.util.List;

public class appsOverviewRoot {
	private int code;
	private List<appsOverview> data;

	public int getCode() {
		return code;
	}

	public List<appsOverview> getData() {
		return data;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(List<appsOverview> data) {
		this.data = data;
	}
}
