/*
 * One type entry with an int typeid and a typename string. Jackson fills both, and typeid reads as
 * 0 when absent. mvtypelistData holds these in keyed lists.
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class mvtype {
	private int typeid;
	private String typename;
	public int getTypeid() {
		return typeid;
	}
	public String getTypename() {
		return typename;
	}
	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}
	public void setTypename(String typename) {
		this.typename = typename;
	}
}
