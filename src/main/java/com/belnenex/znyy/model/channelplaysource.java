/*
 * Holds one play source entry parsed from JSON by Jackson. Its four string fields are filled
 * through the setters, and any of them stays null when its key is missing.
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Keys with no matching setter are skipped instead of failing the whole parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class channelplaysource {	
	private String definition;
	private String name;
	private String text;
	private String url;
	public String getDefinition() {
		return definition;
	}
	public String getName() {
		return name;
	}
	public String getText() {
		return text;
	}
	public String getUrl() {
		return url;
	}
	public void setDefinition(String definition) {
		this.definition = definition;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
}
