/*
 * Source listing for one title, with identifiers, episode counts, a paging position and a list of
 * VideoSourceVolume entries that each carry their own URLs. The data runs from VideoSource to this
 * class, then to the volumes, then to VideoSourceUrls.
 */
package com.belnenex.vst.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoSourceData {
	int cid;
	String uuid;
	/**
	 * total and realTotal are bound from separate keys, and nothing here keeps them equal or ties
	 * them to the size of volume.
	 */
	int total;
	int realTotal;// 真实集数，综艺多集
	String title;// 电影名称
	String urlHideAddress;// 视频真正的地址
	/**
	 * These paging values are kept as sent, and nothing checks that currPage lies within
	 * totalPages.
	 */
	int currPage;// 当前页
	int totalPages;// 总页数

	public int getCid() {
		return cid;
	}

	public int getCurrPage() {
		return currPage;
	}

	public String getPic() {
		return pic;
	}

	public int getRealTotal() {
		return realTotal;
	}

	public String getTitle() {
		return title;
	}

	public int getTotal() {
		return total;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public String getUrlHideAddress() {
		return urlHideAddress;
	}

	public String getUrlHideMode() {
		return urlHideMode;
	}

	public String getUuid() {
		return uuid;
	}

	public List<VideoSourceVolume> getVolume() {
		return volume;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public void setCurrPage(int currPage) {
		this.currPage = currPage;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setRealTotal(int realTotal) {
		this.realTotal = realTotal;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public void setUrlHideAddress(String urlHideAddress) {
		this.urlHideAddress = urlHideAddress;
	}

	public void setUrlHideMode(String urlHideMode) {
		this.urlHideMode = urlHideMode;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setVolume(List<VideoSourceVolume> volume) {
		this.volume = volume;
	}

	/**
	 * These three fields are declared after the accessors but bound like the rest. volume is null
	 * when its key is absent.
	 */
	String urlHideMode;
	String pic;// 图片
	List<VideoSourceVolume> volume;

}
