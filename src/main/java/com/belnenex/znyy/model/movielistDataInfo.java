/*
 * Counters for a movie list, all ints that default to 0 when absent. Nothing here checks that
 * start plus size stays within total.
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class movielistDataInfo {
	private int start;
	private int total;
	private int size;
	public int getSize() {
		return size;
	}
	public int getStart() {
		return start;
	}
	public int getTotal() {
		return total;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public void setTotal(int total) {
		this.total = total;
	}
}
