/*
 * One entry of a top list: idx and topid ints, plus name and picture strings.
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class toplistItem {
	/**
	 * Missing ints read as 0, so an absent idx or topid looks the same as a real 0.
	 */
	private int idx;
	private String name;
	private String picture;
	private int topid;
	public int getIdx() {
		return idx;
	}
	public String getName() {
		return name;
	}
	public String getPicture() {
		return picture;
	}
	public int getTopid() {
		return topid;
	}
	public void setIdx(int idx) {
		this.idx = idx;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public void setTopid(int topid) {
		this.topid = topid;
	}
	
}
