/*
 * Carries the full description of one app, from identifiers and version data through file size,
 * checksum and signatures to descriptive text and screenshot links, and moves it through a Parcel.
 * Every field is public and also has a getter and setter, so callers may reach it either way.
 * writeToParcel writes twenty-three values and createFromParcel reads them back in the same
 * sequence, mixing strings, ints and string arrays. The kind of each read call must match the
 * write call at the same position, or every later field is misread.
 */
package com.belnenex.znyy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalletia.escreen.util.DebugLog;

public class appDetails implements Parcelable {

    /**
     * id, package_name, url and title are the first four strings in the parcel, followed by the
     * int type.
     */
    public String id;
    public String package_name;
    public String url;
    public String title;
    public int type;
    /**
     * kinds, hid, sign and screenshots are the four string arrays; Parcel writes a null array as a
     * null marker and createStringArray turns it back into null, so null survives a round trip.
     */
    public String[] kinds;
    public String[] hid;
    /**
     * version_code, update_time, file_size, sdk_version and compatibility are the ints besides
     * type; each takes one writeInt and one readInt.
     */
    public int version_code;
    public String version_name;
    public int update_time;
    public int file_size;
    public String file_md5;
    public String[] sign;
    public String download_url;
    public String icon;
    public int sdk_version;
    public String sdk_version_txt;
    public int compatibility;
    public String description;
    public String change_logs;
    public String publisher;
    public String[] screenshots;
    public String highlight;

    /**
     * Reads in write order: four strings, type, the kinds and hid arrays, version_code,
     * version_name, update_time, file_size, file_md5, sign, then the remaining strings and ints
     * down to screenshots and highlight.
     */
    public static final Creator<appDetails> CREATOR = new Creator<appDetails>() {//创建一个Parcelable的java类必须有一个名为Creator的成员变量

        @Override
        public appDetails createFromParcel(Parcel source) {
            appDetails object = new appDetails();
            object.id = source.readString();
            object.package_name = source.readString();
            object.url = source.readString();
            object.title = source.readString();
            object.type = source.readInt();
            // createStringArray allocates a new array sized from the length stored in the parcel,
            // so the restored kinds is not the array that was written.
            object.kinds = source.createStringArray();
            object.hid = source.createStringArray();
            object.version_code = source.readInt();
            object.version_name = source.readString();
            object.update_time = source.readInt();
            object.file_size = source.readInt();
            object.file_md5 = source.readString();
            // sign sits between file_md5 and download_url in both directions; moving it in only
            // one method would misalign every field after it.
            object.sign = source.createStringArray();
            object.download_url = source.readString();
            object.icon = source.readString();
            object.sdk_version = source.readInt();
            object.sdk_version_txt = source.readString();
            object.compatibility = source.readInt();
            object.description = source.readString();
            object.change_logs = source.readString();
            object.publisher = source.readString();
            // screenshots is the last array read, and only highlight follows it.
            object.screenshots = source.createStringArray();
            object.highlight = source.readString();
            return object;
        }

        ;

        @Override
        public appDetails[] newArray(int size) {
            return new appDetails[size];
        }

    };

    /**
     * Returns 0 because none of the written values are file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public String getChange_logs() {
        return change_logs;
    }

    public int getCompatibility() {
        return compatibility;
    }

    public String getDescription() {
        return description;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getFile_md5() {
        return file_md5;
    }

    public int getFile_size() {
        return file_size;
    }

    public String[] getHid() {
        return hid;
    }

    public String getHighlight() {
        return highlight;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String[] getKinds() {
        return kinds;
    }

    public String getPackage_name() {
        return package_name;
    }

    public String getPublisher() {
        return publisher;
    }

    public String[] getScreenshots() {
        return screenshots;
    }

    public int getSdk_version() {
        return sdk_version;
    }

    public String getSdk_version_txt() {
        return sdk_version_txt;
    }

    public String[] getSign() {
        return sign;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public int getUpdate_time() {
        return update_time;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion_code() {
        return version_code;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setChange_logs(String change_logs) {
        this.change_logs = change_logs;
    }

    public void setCompatibility(int compatibility) {
        this.compatibility = compatibility;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public void setFile_md5(String file_md5) {
        this.file_md5 = file_md5;
    }

    public void setFile_size(int file_size) {
        this.file_size = file_size;
    }

    public void setHid(String[] hid) {
        this.hid = hid;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKinds(String[] kinds) {
        this.kinds = kinds;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setScreenshots(String[] screenshots) {
        this.screenshots = screenshots;
    }

    public void setSdk_version(int sdk_version) {
        this.sdk_version = sdk_version;
    }

    public void setSdk_version_txt(String sdk_version_txt) {
        this.sdk_version_txt = sdk_version_txt;
    }

    public void setSign(String[] sign) {
        this.sign = sign;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdate_time(int update_time) {
        this.update_time = update_time;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    /**
     * Writes fields in the order the CREATOR reads them: ints with writeInt, strings with
     * writeString and the four arrays with writeStringArray.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.package_name);
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeInt(this.type);
        // kinds and hid are written right after type; an empty array is written with length zero
        // and comes back as an empty array, not null.
        dest.writeStringArray(this.kinds);
        dest.writeStringArray(this.hid);
        dest.writeInt(this.version_code);
        dest.writeString(this.version_name);
        dest.writeInt(this.update_time);
        dest.writeInt(this.file_size);
        dest.writeString(this.file_md5);
        dest.writeStringArray(this.sign);
        dest.writeString(this.download_url);
        dest.writeString(this.icon);
        dest.writeInt(this.sdk_version);
        dest.writeString(this.sdk_version_txt);
        dest.writeInt(this.compatibility);
        dest.writeString(this.description);
        dest.writeString(this.change_logs);
        dest.writeString(this.publisher);
        DebugLog.logError("screemshots......"+screenshots);
        dest.writeStringArray(this.screenshots);
        dest.writeString(this.highlight);
    }
}
