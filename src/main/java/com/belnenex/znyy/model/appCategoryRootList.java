/*
 * Wraps a status, a list of category entries and a plain extra-data string, and parcels them for
 * hand-off between components. createFromParcel rebuilds each appCategoryRoot through its own
 * CREATOR and collects them into a new ArrayList, so the restored list is a different list object
 * from the one written. Both directions keep one order, so a change on one side must be mirrored
 * on the other.
 */
package com.belnenex.znyy.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class appCategoryRootList implements Parcelable {

	private String status;
	private List<appCategoryRoot> data;
	/**
	 * Unlike the other wrappers in this package, extra_data here is a String, so it goes through
	 * writeString and readString rather than as a Parcelable.
	 */
	private String extra_data;

	public static final Creator<appCategoryRootList> CREATOR = new Creator<appCategoryRootList>() {// 创建一个Parcelable的java类必须有一个名为Creator的成员变量

		@Override
		public appCategoryRootList createFromParcel(Parcel source) {
			appCategoryRootList object = new appCategoryRootList();
			object.status = source.readString();
			// A null array is read as a null data.
			Parcelable[] parcelables = source.readParcelableArray(appCategoryRoot.class
					.getClassLoader());
			if (parcelables != null) {
				object.data = new ArrayList<appCategoryRoot>();
				for (int i = 0; i < parcelables.length; i++) {
					object.data.add((appCategoryRoot) parcelables[i]);
				}
			}
			// The last value in the parcel; reading it before the array would take the array's
			// data as the string.
			object.extra_data = source.readString();
			return object;
		}

		;

		@Override
		public appCategoryRootList[] newArray(int size) {
			return new appCategoryRootList[size];
		}

	};

	public int describeContents() {
		return 0;
	}

	public List<appCategoryRoot> getData() {
		return data;
	}

	public String getExtra_data() {
		return extra_data;
	}

	public String getStatus() {
		return status;
	}

	public void setData(List<appCategoryRoot> data) {
		this.data = data;
	}

	public void setExtra_data(String extra_data) {
		this.extra_data = extra_data;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The order is status, the category array (null when data is null), then extra_data.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.status);
		// The list is copied element by element into an array of the same size, since
		// writeParcelableArray takes an array and not a List.
		appCategoryRoot[] arr = null;
		if (this.data != null) {
			arr = new appCategoryRoot[data.size()];
			for (int i = 0; i < data.size(); i++) {
				arr[i] = data.get(i);
			}
		}
		dest.writeParcelableArray(arr, flags);
		dest.writeString(extra_data);
	}

}
