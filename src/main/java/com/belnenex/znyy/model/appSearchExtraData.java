/*
 * Carries a single integer total that travels with the list wrappers, and parcels it as one int.
 */
package com.belnenex.znyy.model;

import android.os.Parcel;
import android.os.Parcelable;

public class appSearchExtraData implements Parcelable {
	public static final Creator<appSearchExtraData> CREATOR = new Creator<appSearchExtraData>() {// 创建一个Parcelable的java类必须有一个名为Creator的成员变量

		@Override
		public appSearchExtraData createFromParcel(Parcel source) {
			appSearchExtraData object = new appSearchExtraData();
			object.total = source.readInt();
			return object;
		};

		@Override
		public appSearchExtraData[] newArray(int size) {
			return new appSearchExtraData[size];
		}

	};

	private int total;

	public int describeContents() {
		return 0;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * The whole payload is this one int, so createFromParcel makes exactly one readInt call; a
	 * total of 42 is written and read back as 42.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(total);
	}

}
