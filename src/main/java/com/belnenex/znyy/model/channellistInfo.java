/*
 * Holds the header of the channel list: an integer vsn, a groupkey string and a list of group
 * strings. Jackson ignores JSON keys it does not map.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class channellistInfo {
	private int vsn;
	private String groupkey;
	private List<String> group;

	public List<String> getGroup() {
		return group;
	}

	public String getGroupkey() {
		return groupkey;
	}

	public int getVsn() {
		return vsn;
	}

	public void setGroup(List<String> group) {
		this.group = group;
	}

	public void setGroupkey(String groupkey) {
		this.groupkey = groupkey;
	}

	public void setVsn(int vsn) {
		this.vsn = vsn;
	}
}
