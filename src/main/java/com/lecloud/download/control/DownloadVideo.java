/*
 * Holds the user key, uu and vu of one download request so the GPC callbacks can report on it and
 * reissue it.
 */
package com.lecloud.download.control;

class DownloadVideo {
    final DownloadCenter downloadCenter;
    public String _uu;
    public String _vu;
    public String _userKey;

    public DownloadVideo(DownloadCenter downloadCenter, String _uu, String _vu, String _userKey) {
        this.downloadCenter = downloadCenter;
        this._uu = _uu;
        this._vu = _vu;
        this._userKey = _userKey;
    }
}
