/*
 * Payload of a type group response: the list of mvtypegroup entries, null when absent.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class mvtypegroupData {
	private List<mvtypegroup> list;

	public List<mvtypegroup> getList() {
		return list;
	}

	public void setList(List<mvtypegroup> list) {
		this.list = list;
	}
}
