/*
 * Payload of a source list. Each list element is a JSON object mapping string keys to arrays of
 * moviesource, which Jackson builds from the setter's generic types. info carries mvid, size,
 * fore, next and group.
 */
package com.belnenex.znyy.model;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class moviesourcelistData {
	private List<Map<String, List<moviesource>>> list;
	private moviesourcelistInfo info;
	public moviesourcelistInfo getInfo() {
		return info;
	}
	public List<Map<String, List<moviesource>>> getList() {
		return list;
	}
	public void setInfo(moviesourcelistInfo info) {
		this.info = info;
	}
	public void setList(List<Map<String, List<moviesource>>> list) {
		this.list = list;
	}
}
