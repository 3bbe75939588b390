/*
 * Header of the channel-play JSON with an integer vsn and a groupkey string, the same two fields
 * as channellistInfo but without its group list.
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class channelplayInfo {
	private int vsn;
	private String groupkey;

	public String getGroupkey() {
		return groupkey;
	}

	public int getVsn() {
		return vsn;
	}

	public void setGroupkey(String groupkey) {
		this.groupkey = groupkey;
	}

	public void setVsn(int vsn) {
		this.vsn = vsn;
	}

}
