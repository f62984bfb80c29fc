/*
 * Stand-in for the player's download plug-in interface, which can't be had.
 */
package com.lecloud.common.plugin;

public interface DonwloadPlugin {

    void setDownloadRateText(String rate);

    void downloadVideo(String userKey, String uu, String vu);

    String getDownloadFilePath(String vu);

    boolean isDownloadCompleted(String vu);
}
