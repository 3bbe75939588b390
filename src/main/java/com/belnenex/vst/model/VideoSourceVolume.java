/*
 * One volume in a source listing, with its name, index, picture and the list of VideoSourceUrls
 * that belong to it.
 */
package com.belnenex.vst.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoSourceVolume {
	/**
	 * Null rather than empty when the JSON has no urls key.
	 */
	ArrayList<VideoSourceUrls> urls;
	String name;
	int idx;
	String pic;

	public int getIdx() {
		return idx;
	}

	public String getName() {
		return name;
	}

	public String getPic() {
		return pic;
	}

	public ArrayList<VideoSourceUrls> getUrls() {
		return urls;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setUrls(ArrayList<VideoSourceUrls> urls) {
		this.urls = urls;
	}

}
