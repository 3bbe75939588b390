/*
 * One entry in a volume's URL list, holding three strings named site, link and suburl, each null
 * when its key is absent.
 */
package com.belnenex.vst.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoSourceUrls {
	String site;
	String link;
	String suburl;

	public String getLink() {
		return link;
	}

	public String getSite() {
		return site;
	}

	public String getSuburl() {
		return suburl;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSuburl(String suburl) {
		this.suburl = suburl;
	}

}
