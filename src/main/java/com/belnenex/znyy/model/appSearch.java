/*
 * Holds a search result as a status, a list of app overviews and an extra-data object, and carries
 * it through a Parcel. Its layout matches appCategoryByType field for field: a status string, an
 * overview array, then the extra-data Parcelable, which the CREATOR reads back in that order.
 */
package com.belnenex.znyy.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索APP
 * 
 */
public class appSearch implements Parcelable {

	private String status;
	private List<appsOverview> data;// 应用概览
	private appSearchExtraData extra_data;

	public static final Creator<appSearch> CREATOR = new Creator<appSearch>() {// 创建一个Parcelable的java类必须有一个名为Creator的成员变量

		@Override
		public appSearch createFromParcel(Parcel source) {
			appSearch object = new appSearch();
			object.status = source.readString();
			// A null array leaves data null and an empty array gives an empty list; otherwise each
			// element is cast to appsOverview and appended in parcel order.
			Parcelable[] parcelables = source.readParcelableArray(appsOverview.class
					.getClassLoader());
			if (parcelables != null) {
				object.data = new ArrayList<appsOverview>();
				for (int i = 0; i < parcelables.length; i++) {
					object.data.add((appsOverview) parcelables[i]);
				}
			}
			// readParcelable returns null when null was written, so a missing extra_data stays
			// missing after the round trip.
			object.extra_data = source
					.readParcelable(appSearchExtraData.class.getClassLoader());
			return object;
		};

		@Override
		public appSearch[] newArray(int size) {
			return new appSearch[size];
		}

	};

	public int describeContents() {
		return 0;
	}

	public List<appsOverview> getData() {
		return data;
	}

	public appSearchExtraData getExtra_data() {
		return extra_data;
	}

	public String getStatus() {
		return status;
	}

	public void setData(List<appsOverview> data) {
		this.data = data;
	}

	public void setExtra_data(appSearchExtraData extra_data) {
		this.extra_data = extra_data;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * When data is null a null array is written, so extra_data always comes third.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.status);
		appsOverview[] arr = null;
		if (this.data != null) {
			arr = new appsOverview[data.size()];
			for (int i = 0; i < data.size(); i++) {
				arr[i] = data.get(i);
			}
		}
		dest.writeParcelableArray(arr, flags);
		dest.writeParcelable(extra_data, flags);
	}
}
