/*
 * Holds one download's identity (uu, vu, address, save path, name), its state and byte counts,
 * plus an address for each video rate. The manager's download threads write state, lengths and
 * path while other threads read them, which is why those four fields are volatile; uu, vu, address
 * and name are set only by the constructor.
 */
package com.lecloud.download.info;

import com.lecloud.common.entity.VideoRateType;

import java.util.HashMap;
import java.util.Map;

/**
 * The record of one download, one per vu. States: 0 waiting, 1 downloading, 2 stopped, 3
 * finished, 4 failed.
 */
public class LeDownloadInfo {

    private String uu;
    private String vu;
    private String downloadUrl;
    /**
     * Changed by the manager's finish once the ".temp" ending is dropped.
     */
    private volatile String fileSavePath;
    private String fileName;
    /**
     * 0 to 4 as listed above; a running download stops at its next read once this leaves 1.
     */
    private volatile int downloadState;
    /**
     * During a download, the bytes kept plus the response length; once finished, the bytes
     * actually counted.
     */
    private volatile long fileLength;
    /**
     * Bytes written so far, updated after each buffer while downloading.
     */
    private volatile long downloadLength;

    /**
     * 每个清晰度的地址，解析GPC结果时使用
     */
    private final Map<VideoRateType, String> vedioRateUrls = new HashMap<>();

    /**
     * Leaves every field null or zero, so the state is 0, waiting.
     */
    public LeDownloadInfo() {
    }

    public LeDownloadInfo(String uu, String vu, String downloadUrl, String fileSavePath, String fileName) {
        this.uu = uu;
        this.vu = vu;
        this.downloadUrl = downloadUrl;
        this.fileSavePath = fileSavePath;
        this.fileName = fileName;
    }

    public String getUu() {
        return uu;
    }

    public String getVu() {
        return vu;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public String getFileName() {
        return fileName;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public long getDownloadLength() {
        return downloadLength;
    }

    public void setDownloadLength(long downloadLength) {
        this.downloadLength = downloadLength;
    }

    /**
     * A later put for the same rate replaces its address; getVedioRateUrl gives null for a rate
     * never put.
     */
    public void putVedioRateUrl(VideoRateType type, String url) {
        vedioRateUrls.put(type, url);
    }

    public String getVedioRateUrl(VideoRateType type) {
        return vedioRateUrls.get(type);
    }
}
