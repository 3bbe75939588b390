/*
 * Category entry with a name and a top id, both strings, passed between Android components as a
 * Parcelable.
 */
package com.belnenex.vst.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 视频分类信息类
 */
public class VideoTypeInfo implements Parcelable {
	public String vst_name;
	public String vst_topid;
	
	/**
	 * No-argument constructor used by readFromParcel, which fills the fields after construction.
	 */
	public VideoTypeInfo(){}
	
	/**
	 * Arguments come id first and name second, the reverse of the parcel order.
	 */
	public VideoTypeInfo(String topid, String name){
		vst_topid = topid;
		vst_name = name;
	}

	public String getVst_name() {
		return vst_name;
	}

	public String getVst_topid() {
		return vst_topid;
	}

	public void setVst_name(String vst_name) {
		this.vst_name = vst_name;
	}

	public void setVst_topid(String vst_topid) {
		this.vst_topid = vst_topid;
	}

	public static final Parcelable.Creator<VideoTypeInfo> CREATOR = new Parcelable.Creator<VideoTypeInfo>() {
		@SuppressWarnings("unchecked")
		public VideoTypeInfo createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		public VideoTypeInfo[] newArray(int size) {
			return newVideoTypeInfoArray(size);
		}

		public VideoTypeInfo[] newVideoTypeInfoArray(int size) {
			return new VideoTypeInfo[size];
		}

		// Reads vst_name then vst_topid, matching writeToParcel. Both values are strings, so
		// swapping the order would silently exchange them.
		public VideoTypeInfo readFromParcel(Parcel in) {
			VideoTypeInfo info = new VideoTypeInfo();
			info.vst_name = in.readString();
			info.vst_topid = in.readString();
			return info;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(vst_name);
		dest.writeString(vst_topid);
	}

}
