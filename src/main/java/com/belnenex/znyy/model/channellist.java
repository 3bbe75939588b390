/*
 * Groups channel records under a type string; Jackson skips unknown JSON properties when filling
 * it.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class channellist {
	private String type;
	/**
	 * Each element is a channel, which is bound under the same unknown-key rule.
	 */
	private List<channel> records;

	public List<channel> getRecords() {
		return records;
	}

	public String getType() {
		return type;
	}

	public void setRecords(List<channel> records) {
		this.records = records;
	}

	public void setType(String type) {
		this.type = type;
	}
}
