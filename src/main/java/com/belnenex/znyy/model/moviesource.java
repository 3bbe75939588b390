/*
 * One playable source of a title. Jackson parses it from JSON, and it also travels between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel form a pair, so the
 * reader must consume values in exactly the order the writer emits them.
 */
package com.belnenex.znyy.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class moviesource implements Parcelable {
	/**
	 * sourcegroup, imgpath, bigimg and introduction are never written to the parcel, so a copy
	 * rebuilt by CREATOR has 0 or null in them.
	 */
	private long sourcegroup;
	private String imgpath;	
	private String bigimg;
	private String introduction;
	private String volumeid;
	private int index;
	private String name;
	private String mvid;
	
	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Creator to rebuild the object from a Parcel; only name, mvid,
	 * volumeid and index are restored.
	 */
	public static final Parcelable.Creator<moviesource> CREATOR = new Creator<moviesource>() {
		// Returns an array of nulls of the requested size.
		public moviesource[] newArray(int size) {
			return new moviesource[size];
		}

		public moviesource createFromParcel(Parcel parcel) {
			moviesource result = new moviesource();
			
			// Reads must follow the writeToParcel order of three strings and then an int. Swapping
			// the first two reads would put mvid into name.
			result.setName(parcel.readString());
			result.setMvid(parcel.readString());
			result.setVolumeid(parcel.readString());
			result.setIndex(parcel.readInt());
			
			return result;
		}
	};

	/**
	 * Write name, mvid, volumeid and index into the parcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flag) {		
		// Adding a field to the parcel means adding its write here and its read at the same
		// position in createFromParcel.
		dest.writeString(name);
		dest.writeString(mvid);
		dest.writeString(volumeid);
		dest.writeInt(index);
	}
	
	public String getBigimg() {
		return bigimg;
	}
	public String getImgpath() {
		return imgpath;
	}
	public int getIndex() {
		return index;
	}
	public String getIntroduction() {
		return introduction;
	}
	public String getMvid() {
		return mvid;
	}
	public String getName() {
		return name;
	}
	public long getSourcegroup() {
		return sourcegroup;
	}
	public String getVolumeid() {
		return volumeid;
	}
	public void setBigimg(String bigimg) {
		this.bigimg = bigimg;
	}
	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	public void setMvid(String mvid) {
		this.mvid = mvid;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSourcegroup(long sourcegroup) {
		this.sourcegroup = sourcegroup;
	}
	public void setVolumeid(String volumeid) {
		this.volumeid = volumeid;
	}
}
