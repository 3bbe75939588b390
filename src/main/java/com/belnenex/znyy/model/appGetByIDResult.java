/*
 * Groups a status string, a single appDetails and an extra-data object. Unlike most of the
 * wrappers beside it, it is not Parcelable and offers only getters and setters.
 */
package com.belnenex.znyy.model;

public class appGetByIDResult {

	private String status;
	private appDetails data;// appDetails对象
	private appSearchExtraData extra_data;

	public appDetails getData() {
		return data;
	}

	public appSearchExtraData getExtra_data() {
		return extra_data;
	}

	public String getStatus() {
		return status;
	}

	public void setData(appDetails data) {
		this.data = data;
	}

	public void setExtra_data(appSearchExtraData extra_data) {
		this.extra_data = extra_data;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
