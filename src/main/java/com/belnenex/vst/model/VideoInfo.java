/*
 * Summary of one video as it appears in list results, bound from JSON by Jackson and passed
 * between Android components as a Parcelable. writeToParcel and the CREATOR's readFromParcel form
 * a pair that must move the same fields in the same order. Only nine of the fifteen fields take
 * part, so mark, bg, love, hits, cid and cation come back as null or 0 after a parcel round trip.
 */
package com.belnenex.vst.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoInfo implements Parcelable {

    public String title;// 标题
    public String cat;// 类型
    public String pic;// 海报图片
    public String mark;// 评分
    public int year;// 年份
    public String desc;// 简介
    public String area;// 地区
    public String act;// 主演
    public String uuid;
    public String clarity;// 清晰度
    public String bg;// 背景图片
    public int love;// 喜欢人数
    public int hits;// 关注

    public String getAct() {
        return act;
    }

    public String getArea() {
        return area;
    }

    public String getBg() {
        return bg;
    }

    public String getCat() {
        return cat;
    }

    public int getCation() {
        return cation;
    }

    public int getCid() {
        return cid;
    }

    public String getClarity() {
        return clarity;
    }

    public String getDesc() {
        return desc;
    }

    public int getHits() {
        return hits;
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

    public String getTitle() {
        return title;
    }

    public String getUuid() {
        return uuid;
    }

    public int getYear() {
        return year;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setBg(String bg) {
        this.bg = bg;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public void setCation(int cation) {
        this.cation = cation;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setClarity(String clarity) {
        this.clarity = clarity;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setHits(int hits) {
        this.hits = hits;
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

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Declared after the accessors but bound the same way. Neither this field nor cation is
     * written to a parcel.
     */
    public int cid;// 分类ID
    public int cation;

    /**
     * Android looks up this exact static field name when it rebuilds a VideoInfo from a parcel.
     */
    public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
        @SuppressWarnings("unchecked")
        public VideoInfo createFromParcel(Parcel in) {
            // Delegates to readFromParcel below, which builds a fresh instance.
            return readFromParcel(in);
        }

        // The framework uses this for arrays of parcelables, and every slot starts null.
        public VideoInfo[] newArray(int size) {
            return newVideoInfoArray(size);
        }

        public VideoInfo[] newVideoInfoArray(int size) {
            return new VideoInfo[size];
        }

        // Reads in the order writeToParcel wrote: title, act, area, cat, desc, clarity, uuid, pic,
        // then year. Parcel reads are positional, so swapping any two reads would shift values
        // into the wrong fields.
        public VideoInfo readFromParcel(Parcel in) {
            VideoInfo info = new VideoInfo();
            info.title = in.readString();
            info.act = in.readString();
            info.area = in.readString();
            info.cat = in.readString();
            info.desc = in.readString();
            info.clarity = in.readString();
            info.uuid = in.readString();
            info.pic = in.readString();
            info.year = in.readInt();
            return info;
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract with readFromParcel, so any new field must go at the
        // same position in both methods.
        dest.writeString(title);// 标题
        dest.writeString(act);// 主演
        dest.writeString(area);// 上映地区
        dest.writeString(cat);// 类型
        dest.writeString(desc);// 简介
        dest.writeString(clarity);// 清晰度
        dest.writeString(uuid);
        dest.writeString(pic);// 海报图片
        dest.writeInt(year);
    }

}
