/*
 * One entry of a group list, with a key, a display name and a value of any JSON shape.
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class grouplistItem {
	String key;
	/**
	 * Declared as Object, so Jackson accepts any JSON value here: a String, a number, a Boolean, a
	 * Map or a List, depending on the input.
	 */
	Object value;
	String name;
	public String getKey() {
		return key;
	}
	public String getName() {
		return name;
	}
	public Object getValue() {
		return value;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	@Override
	public String toString() {
		// The label reads groupChannel rather than the class name, and value is printed through
		// its own toString.
		return "groupChannel [key=" + key + ", name=" + name + ", value="
				+ value + "]";
	}
	
}
