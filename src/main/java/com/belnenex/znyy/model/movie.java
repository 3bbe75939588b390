/*
 * Flat record for one title, filled by Jackson through its setters and held by movielistData,
 * movieDetailData, mvtypegroup and movieSection. Numeric fields are primitives, so a missing key
 * leaves them at 0, the same as a real 0; string fields stay null instead. Jackson binds each
 * private field only through its matching setter, so renaming a setter changes which JSON key
 * fills that field.
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class movie {
	/**
	 * gtypid is the only long field here, so it holds values beyond the int range that would
	 * overflow the int fields.
	 */
	private long gtypid;
	private String introduction;
	private int topid;
	private int score;
	/**
	 * currentVolume and maxvolume are independent ints, and nothing here keeps currentVolume at or
	 * below maxvolume.
	 */
	private int currentVolume;
	private String mvname;
	private String director;
	private String actor;
	private String key;
	private int times;
	private String bigimg;
	private String mvarea;
	/**
	 * playtime and refreshtime are kept as raw strings; no date or time parsing happens in this
	 * class.
	 */
	private String playtime;
	/**
	 * definition is an int here, while channelplaysource stores its definition as a String, so the
	 * two values cannot be copied across directly.
	 */
	private int definition;
	private String imgpath;
	/**
	 * mvid is a String, matching the mvid type in moviesource and moviesourcelistInfo.
	 */
	private String mvid;
	private int size;
	private String refreshtime;
	private int maxvolume;
	private String language;
	private String grouptype;
	public String getActor() {
		return actor;
	}
	public String getBigimg() {
		return bigimg;
	}
	public int getCurrentVolume() {
		return currentVolume;
	}
	public int getDefinition() {
		return definition;
	}
	public String getDirector() {
		return director;
	}
	public String getGrouptype() {
		return grouptype;
	}
	public long getGtypid() {
		return gtypid;
	}
	public String getImgpath() {
		return imgpath;
	}
	public String getIntroduction() {
		return introduction;
	}
	public String getKey() {
		return key;
	}
	public String getLanguage() {
		return language;
	}
	public int getMaxvolume() {
		return maxvolume;
	}
	public String getMvarea() {
		return mvarea;
	}
	public String getMvid() {
		return mvid;
	}
	public String getMvname() {
		return mvname;
	}
	public String getPlaytime() {
		return playtime;
	}
	public String getRefreshtime() {
		return refreshtime;
	}
	public int getScore() {
		return score;
	}
	public int getSize() {
		return size;
	}
	public int getTimes() {
		return times;
	}
	public int getTopid() {
		return topid;
	}
	/**
	 * Setters are plain assignments with no validation, so whatever the JSON carries is stored as
	 * is.
	 */
	public void setActor(String actor) {
		this.actor = actor;
	}
	public void setBigimg(String bigimg) {
		this.bigimg = bigimg;
	}
	public void setCurrentVolume(int currentVolume) {
		this.currentVolume = currentVolume;
	}
	public void setDefinition(int definition) {
		this.definition = definition;
	}
	public void setDirector(String director) {
		this.director = director;
	}
	public void setGrouptype(String grouptype) {
		this.grouptype = grouptype;
	}
	public void setGtypid(long gtypid) {
		this.gtypid = gtypid;
	}
	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public void setMaxvolume(int maxvolume) {
		this.maxvolume = maxvolume;
	}
	public void setMvarea(String mvarea) {
		this.mvarea = mvarea;
	}
	public void setMvid(String mvid) {
		this.mvid = mvid;
	}
	public void setMvname(String mvname) {
		this.mvname = mvname;
	}
	public void setPlaytime(String playtime) {
		this.playtime = playtime;
	}
	public void setRefreshtime(String refreshtime) {
		this.refreshtime = refreshtime;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public void setTimes(int times) {
		this.times = times;
	}
	public void setTopid(int topid) {
		this.topid = topid;
	}

}
