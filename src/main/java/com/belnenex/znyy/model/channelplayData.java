/*
 * Data part of the channel-play JSON, pairing a channelplayInfo header with a list of play
 * entries. Unknown JSON keys are ignored.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class channelplayData {
	private channelplayInfo info;
	private List<channelplayDataList> list;

	public channelplayInfo getInfo() {
		return info;
	}

	public List<channelplayDataList> getList() {
		return list;
	}

	public void setInfo(channelplayInfo info) {
		this.info = info;
	}

	public void setList(List<channelplayDataList> list) {
		this.list = list;
	}
}
