/*
 * One type group: a typeid, a typename and the movie entries listed under it, all set by Jackson.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class mvtypegroup {
	/**
	 * Typed as Object rather than int, so both a JSON number and a string parse; callers must
	 * check the runtime type before use.
	 */
	private Object typeid;
	private List<movie> typelist;
	private String typename;
	public Object getTypeid() {
		return typeid;
	}
	public List<movie> getTypelist() {
		return typelist;
	}
	public String getTypename() {
		return typename;
	}
	public void setTypeid(Object typeid) {
		this.typeid = typeid;
	}
	public void setTypelist(List<movie> typelist) {
		this.typelist = typelist;
	}
	public void setTypename(String typename) {
		this.typename = typename;
	}
}
