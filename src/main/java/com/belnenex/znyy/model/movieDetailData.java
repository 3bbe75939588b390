/*
 * Payload of a detail response: wraps a single movie under info, null when absent.
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class movieDetailData {
	private movie info;

	public movie getInfo() {
		return info;
	}

	public void setInfo(movie info) {
		this.info = info;
	}
}
