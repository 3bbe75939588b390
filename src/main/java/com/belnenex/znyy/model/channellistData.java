/*
 * Combines the channel-list info block with a list of typed channel lists, and forms the data part
 * held by channellistRoot. Unknown JSON keys are ignored.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class channellistData {
	private channellistInfo info;
	private List<channellist> list;

	public channellistInfo getInfo() {
		return info;
	}

	public List<channellist> getList() {
		return list;
	}

	public void setInfo(channellistInfo info) {
		this.info = info;
	}

	public void setList(List<channellist> list) {
		this.list = list;
	}

}
