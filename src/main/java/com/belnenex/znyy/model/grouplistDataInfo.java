/*
 * Grouping description for a group list: one groupkey string and a list of groupvalue strings.
 * Jackson sets both, and both stay null when absent.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class grouplistDataInfo {
	private String groupkey;
	private List<String> groupvalue;
	public String getGroupkey() {
		return groupkey;
	}
	public List<String> getGroupvalue() {
		return groupvalue;
	}
	public void setGroupkey(String groupkey) {
		this.groupkey = groupkey;
	}
	public void setGroupvalue(List<String> groupvalue) {
		this.groupvalue = groupvalue;
	}
	
}
