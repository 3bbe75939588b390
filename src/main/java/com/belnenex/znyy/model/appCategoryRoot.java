/*
 * Describes one category entry with an integer term, a label and a language string, and copies it
 * through a Parcel. writeToParcel writes term, label and lang in that order, and createFromParcel
 * reads them back in the same order. A new field must go at the same position in both methods, or
 * later values are read into the wrong fields.
 */
package com.belnenex.znyy.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 分类列表
 *
 */
public class appCategoryRoot implements Parcelable {

	public static final Creator<appCategoryRoot> CREATOR = new Creator<appCategoryRoot>() {// 创建一个Parcelable的java类必须有一个名为Creator的成员变量

		@Override
		public appCategoryRoot createFromParcel(Parcel source) {
			appCategoryRoot object = new appCategoryRoot();
			object.term = source.readInt();
			object.label = source.readString();
			object.lang = source.readString();
			return object;
		};

		@Override
		public appCategoryRoot[] newArray(int size) {
			return new appCategoryRoot[size];
		}

	};

	private int term;
	private String label;
	private String lang;

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	public int describeContents() {
		return 0;
	}

	public String getLabel() {
		return label;
	}

	public String getLang() {
		return lang;
	}

	public int getTerm() {
		return term;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setTerm(int term) {
		this.term = term;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.term);
		dest.writeString(this.label);
		dest.writeString(this.lang);
	}

}
