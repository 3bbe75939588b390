/*
 * Describes one channel entry with a number, a repeat count, a name, an mvid and an area; Jackson
 * ignores unknown JSON keys when binding it. Only name and mvid go through the Parcel, in that
 * order. As a result, no, repeat and area come back as null or 0 after a round trip.
 */
package com.belnenex.znyy.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class channel implements Parcelable {

	private String no;
	private int repeat;
	private String name;
	private String mvid;
	private String area;

	/**
	 * Reads name and then mvid, matching writeToParcel; swapping the order on one side would
	 * exchange the two strings.
	 */
	public static final Creator<channel> CREATOR = new Creator<channel>() {

		@Override
		public channel createFromParcel(Parcel source) {
			channel object = new channel();
			object.name = source.readString();
			object.mvid = source.readString();
			return object;
		};

		@Override
		public channel[] newArray(int size) {
			return new channel[size];
		}

	};

	public int describeContents() {
		return 0;
	}

	public String getArea() {
		return area;
	}

	public String getMvid() {
		return mvid;
	}

	public String getName() {
		return name;
	}

	public String getNo() {
		return no;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public void setMvid(String mvid) {
		this.mvid = mvid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.mvid);
	}
}
