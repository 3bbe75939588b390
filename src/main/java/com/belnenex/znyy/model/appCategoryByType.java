/*
 * Holds a status string, a list of app overviews and an extra-data object, and moves them between
 * Android components through a Parcel. writeToParcel and the CREATOR's createFromParcel must keep
 * the same order: status, then the overview array, then the extra data. On the way back, a null
 * array leaves data null and an empty array gives an empty ArrayList.
 */
package com.belnenex.znyy.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class appCategoryByType implements Parcelable{
	private String status;
	private List<appsOverview> data;// 应用概览
	private appSearchExtraData extra_data;

	/**
	 * Rebuilds the object by reading fields in the exact order writeToParcel wrote them; reading
	 * them out of order would shift every later value.
	 */
	public static final Creator<appCategoryByType> CREATOR = new Creator<appCategoryByType>() {// 创建一个Parcelable的java类必须有一个名为Creator的成员变量

		@Override
		public appCategoryByType createFromParcel(Parcel source) {
			appCategoryByType object = new appCategoryByType();
			object.status = source.readString();
			// The class loader of appsOverview is passed so each element can be found and rebuilt
			// through its own CREATOR; each element is then cast back to appsOverview.
			Parcelable[] parcelables = source.readParcelableArray(appsOverview.class.getClassLoader());
			if (parcelables != null) {
				object.data = new ArrayList<appsOverview>();
				for (int i = 0; i < parcelables.length; i++) {
					object.data.add((appsOverview) parcelables[i]);
				}
			}
			object.extra_data = source.readParcelable(appSearchExtraData.class.getClassLoader());
			return object;
		};

		@Override
		public appCategoryByType[] newArray(int size) {
			return new appCategoryByType[size];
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
	 * Writes status first and extra_data last; a null data is written as a null array.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.status);
		// The list is copied into an array because writeParcelableArray takes an array; a list of
		// three overviews becomes an array of length three in the same order.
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
