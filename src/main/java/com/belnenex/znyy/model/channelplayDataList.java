/*
 * One play entry: an mvid, an integer no, and the list of channelplaysource objects held under
 * play. Jackson ignores unmapped JSON keys when binding it.
 */
package com.belnenex.znyy.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class channelplayDataList {
	private String mvid;
	private int no;
	private List<channelplaysource> play;

	public String getMvid() {
		return mvid;
	}

	public int getNo() {
		return no;
	}

	public List<channelplaysource> getPlay() {
		return play;
	}

	public void setMvid(String mvid) {
		this.mvid = mvid;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public void setPlay(List<channelplaysource> play) {
		this.play = play;
	}

}
