/*
 * Holds details of one installed app as a mutable bean: display name, package name, version name
 * and code, an int flag and an icon URL string. There is no validation, so unset strings stay null
 * and unset ints stay 0.
 */
package com.zalletia.apkmanager;

public class ApkInstatlledInfo {
    private String app_name;
    private String package_name;
    private String versionName;
    private int versionCode;
    private int apkinfo_flag;
    private String icon_url;

    /**
     * Leaves every field at its default until a setter runs.
     */
    public ApkInstatlledInfo() {
    }

    public String getApp_name() {
        return app_name;
    }

    public int getApkinfo_flag() {
        return apkinfo_flag;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public String getPackage_name() {
        return package_name;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Stores the flag as given; no range is enforced.
     */
    public void setApkinfo_flag(int apkinfo_flag) {
        this.apkinfo_flag = apkinfo_flag;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
