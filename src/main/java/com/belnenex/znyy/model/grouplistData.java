/*
 * Payload under grouplist: the grouplistItem entries plus one grouplistDataInfo. Either field
 * stays null if its key is missing, so check before iterating.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class grouplistData {
	private List<grouplistItem> list;
	private grouplistDataInfo info;
	public grouplistDataInfo getInfo() {
		return info;
	}
	public List<grouplistItem> getList() {
		return list;
	}
	public void setInfo(grouplistDataInfo info) {
		this.info = info;
	}
	public void setList(List<grouplistItem> list) {
		this.list = list;
	}
}
