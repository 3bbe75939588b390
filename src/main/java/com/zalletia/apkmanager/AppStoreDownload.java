/*
 * Records one download's package, local file name, source URI and byte counts as a mutable bean.
 * Callers push progress in through the setters, and getPercent derives a whole-number percentage
 * from the two byte counts. Values are stored exactly as given, with no checks between fields.
 */
package com.zalletia.apkmanager;

public class AppStoreDownload {

    /**
     * A value of 0 means the size is not yet known, which makes getPercent report 0.
     */
    private long totalSizeBytes;
    /**
     * Nothing ties this count to totalSizeBytes, so a larger count gives a percent over 100: 3000
     * of 2048 gives 146.
     */
    private long bytesDownloadedSoFar;
    private String package_name;
    private String localFilename;
    private String downloadUri;

    public long getBytesDownloadedSoFar() {
        return bytesDownloadedSoFar;
    }

    public String getDownloadUri() {
        return downloadUri;
    }

    public String getLocalFilename() {
        return localFilename;
    }

    public String getPackage_name() {
        return package_name;
    }

    public long getTotalSizeBytes() {
        return totalSizeBytes;
    }

    /**
     * Integer percent, multiplied before dividing: 512 of 2048 bytes gives 25. A total not yet
     * known (0) gives 0.
     */
    public long getPercent() {
        return totalSizeBytes > 0 ? bytesDownloadedSoFar * 100 / totalSizeBytes : 0;
    }

    public void setBytesDownloadedSoFar(long bytesDownloadedSoFar) {
        this.bytesDownloadedSoFar = bytesDownloadedSoFar;
    }

    public void setDownloadUri(String downloadUri) {
        this.downloadUri = downloadUri;
    }

    public void setLocalFilename(String localFilename) {
        this.localFilename = localFilename;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public void setTotalSizeBytes(long totalSizeBytes) {
        this.totalSizeBytes = totalSizeBytes;
    }
}
