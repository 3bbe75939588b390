/*
 * Holds one title's full detail record as Jackson binds it from JSON, and it is the payload type
 * of VideoDetailInfo.data. Every field is public and also has a plain getter and setter, so the
 * data can be read either way. No method does more than read or write one field.
 */
package com.belnenex.vst.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Keys in the JSON that match no property here are skipped instead of failing the whole parse, so
 * the server may add fields freely.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Detail {
    /**
     * The spelling is the bound property name, so renaming this field or its accessors changes
     * which JSON key fills it.
     */
    public String backgroun;// 背景图片
    public String uuid;// 电影代码
    /**
     * Int fields absent from the JSON keep their default of 0, so a 0 here may mean either a real
     * zero or that no value was sent.
     */
    public int cid;// 分类id
    public String title;// 电影标题
    public String pic;// 封面图片
    public int prevue;// 预览
    public int hits;// 点击量
    /**
     * Kept as text rather than a number, so callers must parse it themselves before any arithmetic
     * or sorting.
     */
    public String mark;// 评分
    public int total;// 总集数
    public int completed;// 完结状态
    public int year;// 上映年份
    public String text;// 简介
    public String actor;// 主演
    public String director;// 导演
    public String area;// 上映地区
    public String language;// 电影语言
    /**
     * The underscore is kept in the accessor names too, so the bound key stays douban_id.
     */
    public int douban_id;// 豆瓣Id
    public String clarity;// 清晰度
    /**
     * It has no documented meaning. It is carried through unchanged like the other text fields and
     * is null when the key is absent.
     */
    public String content;
    public int duration;// 时长
    public int love;// 喜欢人数
    public String cat; // 分类
    public String limitArea;// 限制地区

    public String getActor() {
        return actor;
    }

    public String getArea() {
        return area;
    }

    public String getBackgroun() {
        return backgroun;
    }

    public String getCat() {
        return cat;
    }

    public int getCid() {
        return cid;
    }

    public String getClarity() {
        return clarity;
    }

    public int getCompleted() {
        return completed;
    }

    public String getContent() {
        return content;
    }

    public String getDirector() {
        return director;
    }

    public int getDouban_id() {
        return douban_id;
    }

    public int getDuration() {
        return duration;
    }

    public int getHits() {
        return hits;
    }

    public String getLanguage() {
        return language;
    }

    public String getLimitArea() {
        return limitArea;
    }

    public int getLove() {
        return love;
    }

    public String getMark() {
        return mark;
    }

    public String getPic() {
        return pic;
    }

    public int getPrevue() {
        return prevue;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public int getTotal() {
        return total;
    }

    public String getUuid() {
        return uuid;
    }

    public int getYear() {
        return year;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setBackgroun(String backgroun) {
        this.backgroun = backgroun;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setClarity(String clarity) {
        this.clarity = clarity;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setDouban_id(int douban_id) {
        this.douban_id = douban_id;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLimitArea(String limitArea) {
        this.limitArea = limitArea;
    }

    public void setLove(int love) {
        this.love = love;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setPrevue(int prevue) {
        this.prevue = prevue;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setYear(int year) {
        this.year = year;
    }

}
