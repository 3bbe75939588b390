/*
 * Summarises one app with identifiers, links, title, type, version and size data. Its Jackson
 * annotation makes Jackson skip unknown JSON properties when binding this class, so extra keys do
 * not stop binding. In the Parcel, only id, url, package_name, icon, title, type, version_name and
 * download_url are written and read. kinds, hid, version_code, update_time and file_size are not
 * in the parcel, so after a round trip they hold null or 0.
 */
package com.belnenex.znyy.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 应用概览
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class appsOverview implements Parcelable {

	public String id;
	public String url;
	public String package_name;
	public String icon;
	public String title;
	public int type;

	public String[] kinds;
	public String[] hid;
	public int version_code;
	public String version_name;
	public String download_url;
	public int update_time;
	public int file_size;

	/**
	 * Reads the eight parcelled values in write order: five strings, the int type, then
	 * version_name and download_url.
	 */
	public static final Creator<appsOverview> CREATOR = new Creator<appsOverview>() {// 创建一个Parcelable的java类必须有一个名为Creator的成员变量

		@Override
		public appsOverview createFromParcel(Parcel source) {
			appsOverview object = new appsOverview();
			object.id = source.readString();
			object.url = source.readString();
			object.package_name = source.readString();
			object.icon = source.readString();
			object.title = source.readString();
			object.type = source.readInt();
			object.version_name = source.readString();
			object.download_url = source.readString();
			return object;
		};

		@Override
		public appsOverview[] newArray(int size) {
			return new appsOverview[size];
		}

	};

	/**
	 * Returns 0 because no file descriptors are written.
	 */
	public int describeContents() {
		return 0;
	}

	public String getDownload_url() {
		return download_url;
	}

	public int getFile_size() {
		return file_size;
	}

	public String[] getHid() {
		return hid;
	}

	public String getIcon() {
		return icon;
	}

	public String getId() {
		return id;
	}

	public String[] getKinds() {
		return kinds;
	}

	public String getPackage_name() {
		return package_name;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public int getUpdate_time() {
		return update_time;
	}

	public String getUrl() {
		return url;
	}

	public int getVersion_code() {
		return version_code;
	}

	public String getVersion_name() {
		return version_name;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

	public void setFile_size(int file_size) {
		this.file_size = file_size;
	}

	public void setHid(String[] hid) {
		this.hid = hid;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKinds(String[] kinds) {
		this.kinds = kinds;
	}

	public void setPackage_name(String package_name) {
		this.package_name = package_name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUpdate_time(int update_time) {
		this.update_time = update_time;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion_code(int version_code) {
		this.version_code = version_code;
	}

	public void setVersion_name(String version_name) {
		this.version_name = version_name;
	}

	/**
	 * A field added to the parcel must be written here and read in the CREATOR at the same
	 * position, otherwise later values shift.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.url);
		dest.writeString(this.package_name);
		dest.writeString(this.icon);
		dest.writeString(this.title);
		dest.writeInt(this.type);
		dest.writeString(this.version_name);
		dest.writeString(this.download_url);
	}

}
