/*
 * Info for a top list: a vsn string, a groupkey string and a groupvalue list, all filled by
 * Jackson through setters.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class toplistDataInfo {
	private String vsn;
	private String groupkey;
	/**
	 * groupvalue holds Integer values here, while grouplistDataInfo holds its groupvalue as
	 * strings, so non-numeric JSON entries cannot bind to it.
	 */
	private List<Integer> groupvalue;
	public String getGroupkey() {
		return groupkey;
	}
	public List<Integer> getGroupvalue() {
		return groupvalue;
	}
	public String getVsn() {
		return vsn;
	}
	public void setGroupkey(String groupkey) {
		this.groupkey = groupkey;
	}
	public void setGroupvalue(List<Integer> groupvalue) {
		this.groupvalue = groupvalue;
	}
	public void setVsn(String vsn) {
		this.vsn = vsn;
	}
}
