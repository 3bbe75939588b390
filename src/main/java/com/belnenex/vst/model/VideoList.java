/*
 * One page of video results, made of paging counters plus the VideoInfo items on that page.
 */
package com.belnenex.vst.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoList {
	/**
	 * pagenum, total_pagenum and total_videos are plain ints read as sent, and all three are 0
	 * when their keys are absent.
	 */
	public int total_videos;
	public int total_pagenum;
	public int pagenum;

	/**
	 * Null rather than empty when the JSON omits the key, so check it before iterating.
	 */
	public ArrayList<VideoInfo> video;

	public int getPagenum() {
		return pagenum;
	}

	public int getTotal_pagenum() {
		return total_pagenum;
	}

	public int getTotal_videos() {
		return total_videos;
	}

	public ArrayList<VideoInfo> getVideo() {
		return video;
	}

	public void setPagenum(int pagenum) {
		this.pagenum = pagenum;
	}

	public void setTotal_pagenum(int total_pagenum) {
		this.total_pagenum = total_pagenum;
	}

	public void setTotal_videos(int total_videos) {
		this.total_videos = total_videos;
	}

	public void setVideo(ArrayList<VideoInfo> video) {
		this.video = video;
	}

}
