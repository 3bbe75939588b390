/*
 * Payload of a hot-search response, holding a count, an input_key string and a list of
 * searchresult items.
 */
package com.belnenex.vst.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class searchData {
	/**
	 * count is bound on its own and is not tied to the size of list. list is null when its key is
	 * absent.
	 */
	int count;
	ArrayList<searchresult> list;
	String input_key;

	public int getCount() {
		return count;
	}

	public String getInput_key() {
		return input_key;
	}

	public ArrayList<searchresult> getList() {
		return list;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setInput_key(String input_key) {
		this.input_key = input_key;
	}

	public void setList(ArrayList<searchresult> list) {
		this.list = list;
	}

}
