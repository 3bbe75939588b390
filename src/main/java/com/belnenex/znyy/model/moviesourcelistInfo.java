/*
 * Companion info for a source list: mvid, fore and next strings, an int size that defaults to 0,
 * and a group list of strings. The class only stores these values; nothing here links group
 * entries to the map keys in moviesourcelistData.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class moviesourcelistInfo {
	private String fore;
	private String mvid;
	private int size;
	private String next;
	private List<String> group;
	public String getFore() {
		return fore;
	}
	public List<String> getGroup() {
		return group;
	}
	public String getMvid() {
		return mvid;
	}
	public String getNext() {
		return next;
	}
	public int getSize() {
		return size;
	}
	public void setFore(String fore) {
		this.fore = fore;
	}
	public void setGroup(List<String> group) {
		this.group = group;
	}
	public void setMvid(String mvid) {
		this.mvid = mvid;
	}
	public void setNext(String next) {
		this.next = next;
	}
	public void setSize(int size) {
		this.size = size;
	}
}
