package com.lecloud.download.control;

/**
 * Receives the download address that the linkshell request resolved.
 */
interface DownloadCallback {

    /**
     * Only success is reported through this interface; it has no failure method.
     */
    void onDownloadUrlSuccess(String url);
}
