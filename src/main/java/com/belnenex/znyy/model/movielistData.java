/*
 * Payload of a movie list response: the movie entries plus a movielistDataInfo holding start,
 * total and size. Both stay null if missing.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class movielistData {
	private List<movie> list;
	private movielistDataInfo info;
	public movielistDataInfo getInfo() {
		return info;
	}
	public List<movie> getList() {
		return list;
	}
	public void setInfo(movielistDataInfo info) {
		this.info = info;
	}
	public void setList(List<movie> list) {
		this.list = list;
	}
}
