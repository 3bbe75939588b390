/*
 * Payload of a type list response. Each list element is a JSON object mapping string keys to
 * arrays of mvtype, which Jackson builds from the setter's generic type.
 */
package com.belnenex.znyy.model;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class mvtypelistData {
	private List<Map<String, List<mvtype>>> list;

	public List<Map<String, List<mvtype>>> getList() {
		return list;
	}

	public void setList(List<Map<String, List<mvtype>>> list) {
		this.list = list;
	}
}
