/*
 * Payload of a top list response: the toplistItem entries plus one toplistDataInfo. Either field
 * stays null when its key is missing, so check before use.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class toplistData {
	private List<toplistItem> list;
	private toplistDataInfo info;
	

	public toplistDataInfo getInfo() {
		return info;
	}



	public List<toplistItem> getList() {
		return list;
	}



	public void setInfo(toplistDataInfo info) {
		this.info = info;
	}



	public void setList(List<toplistItem> list) {
		this.list = list;
	}

}
