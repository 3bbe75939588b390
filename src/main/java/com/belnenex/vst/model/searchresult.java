/*
 * One hot-search item bound by Jackson, with public fields and matching getters and setters. Most
 * values are strings, including keynum, while topid is an int that reads as 0 when its key is
 * absent.
 */
package com.belnenex.vst.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class searchresult {
	public int topid;
	public String key;
	/**
	 * Stored as text, so it must be parsed before any numeric use.
	 */
	public String keynum;
	public String name;
	public String uuid;
	public String action;
	public String topname;
	public String light;
	/**
	 * pinyin, light and action are carried as plain strings with no checks on their content.
	 */
	public String pinyin;

	public String getAction() {
		return action;
	}

	public String getKey() {
		return key;
	}

	public String getKeynum() {
		return keynum;
	}

	public String getLight() {
		return light;
	}

	public String getName() {
		return name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public int getTopid() {
		return topid;
	}

	public String getTopname() {
		return topname;
	}

	public String getUuid() {
		return uuid;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setKeynum(String keynum) {
		this.keynum = keynum;
	}

	public void setLight(String light) {
		this.light = light;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setTopid(int topid) {
		this.topid = topid;
	}

	public void setTopname(String topname) {
		this.topname = topname;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

}
