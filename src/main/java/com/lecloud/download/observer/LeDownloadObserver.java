package com.lecloud.download.observer;

/**
 * Registered by the app through DownloadCenter.registerDownloadObserver to hear about downloads.
 */
public interface LeDownloadObserver {

    /**
     * A notice about a download request, such as a refusal.
     */
    void onDownloadMsg(String msg);

    /**
     * The download address of the video could not be had.
     */
    void onRequestDownloadUrlFailed(String uu, String vu, String msg);
}
