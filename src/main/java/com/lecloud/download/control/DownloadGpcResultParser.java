/*
 * Handles the GPC reply for one DownloadVideo request and turns it into a queued download or a
 * reported failure. A reply with code 10071 stores the server timestamp, raises
 * DownloadCenter.gpcRetryNum and reissues the request; any other onSuccess reply resets that
 * counter. For a downloadable reply, the per-rate URLs are collected and one is chosen and
 * decoded. It then goes through DownloadCenter.getDownloadUrl, whose callback registers an
 * existing file or a new .temp download with LeDownloadService's manager. Each branch removes the
 * vu from DownloadCenter's pending set, and most failures notify observers and record a first
 * message per vu.
 */
package com.lecloud.download.control;

import android.text.TextUtils;
import android.util.Base64;

import com.android.levolley.ac;
import com.lecloud.common.base.net.BaseCallback;
import com.lecloud.common.base.net.json.ResultJson;
import com.lecloud.common.base.util.LeLog;
import com.lecloud.common.base.util.LeLog.LeLogMode;
import com.lecloud.common.entity.VideoRateType;
import com.lecloud.common.gpc.LetvSign;
import com.lecloud.download.info.LeDownloadInfo;
import com.lecloud.download.observer.LeDownloadObserver;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the DownloadCenter whose shared state it updates and the request it answers;
 * DownloadCenter creates one instance per GPC request.
 */
class DownloadGpcResultParser implements BaseCallback<JSONObject> {
    private static final String TAG = "DownloadControl";

   final DownloadCenter downloadCenter;
    DownloadVideo video;

    public DownloadGpcResultParser(DownloadCenter downloadCenter, DownloadVideo video) {
        this.downloadCenter = downloadCenter;
        this.video = video;
    }

    /**
     * Keeps only the last path component of the name from the reply: "a/b/clip.mp4" gives
     * "clip.mp4", while "." and ".." give an empty string, which the caller replaces with a
     * timestamp name.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        String fileName = new File(name).getName();
        if (".".equals(fileName) || "..".equals(fileName)) {
            return "";
        }
        return fileName;
    }

    @Override
    public void onSuccess(ResultJson<JSONObject> result) {

        // Read once and shared by all branches below, each of which checks it for null.
        List<LeDownloadObserver> downloadObserver = downloadCenter.mDownloadMgr.getDownloadObserver();

        // A null result is a failure: the counter is reset, the vu leaves the pending set,
        // observers are told, and the vu enters the failure map if absent.
        if (result == null) {
            LeLog.w(TAG, "下载过程中GPC请求response 为空");
            downloadCenter.gpcRetryNum = 0;
            downloadCenter.removeDownloadRequestSet(video._vu);

            if (downloadObserver != null) {
                for (LeDownloadObserver leDownloadObserver : downloadObserver) {
                    leDownloadObserver.onRequestDownloadUrlFailed(video._uu, video._vu, "下载过程中GPC请求结果为空");
                }
            }

            if (downloadCenter.urlReqyestFaileds != null && !downloadCenter.urlReqyestFaileds.containsKey(video._vu)) {
                downloadCenter.urlReqyestFaileds.put(video._vu, "下载过程中GPC请求结果为空");
            }

        } else {
            JSONObject object = result.getData();

            if (object != null) {

                // A reply without code reads as -1 and so takes the generic failure branch below.
                int code = object.optInt("code", -1);

                // Code 10071 stores the reply's timestamp in LetvSign.mServerTimestemp and issues
                // the same request again through downloadVideo. The vu is removed from the pending
                // set first, because downloadVideo would otherwise refuse it as already queued;
                // the counter is raised before the call so the new request carries it.
                if (code == 10071) {
                    downloadCenter.removeDownloadRequestSet(video._vu);
                    String timestamp = object.optString("timestamp");
                    downloadCenter.gpcRetryNum++;
                    LetvSign.mServerTimestemp = timestamp;
                    LeLog.w(TAG, "下载请求GPC时间戳出错，重试时间：" + timestamp + ";vu:" + video._vu);
                    downloadCenter.downloadVideo(video._userKey, video._uu, video._vu);
                } else {

                    // Any other non-zero code is reported with the server's message, which the
                    // failure map also keeps with the code.
                    if (code != 0) {
                        // 请求失败
                        downloadCenter.gpcRetryNum = 0;

                        downloadCenter.removeDownloadRequestSet(video._vu);
                        String message = object.optString("message");
                        LeLog.w(TAG, "下载过程中GPC请求失败,code:" + code + ",message:" + message + ",vu:" + video._vu);
                        if (downloadObserver != null) {
                            for (LeDownloadObserver leDownloadObserver : downloadObserver) {
                                leDownloadObserver.onRequestDownloadUrlFailed(video._uu, video._vu, message);
                            }
                        }

                        if (downloadCenter.urlReqyestFaileds != null && !downloadCenter.urlReqyestFaileds.containsKey(video._vu)) {
                            downloadCenter.urlReqyestFaileds.put(video._vu, "下载过程中GPC请求失败,code:" + code + ",message:" + message);
                        }

                        return;
                    }

                    // Code 0 ends the retry sequence whatever the rest of the reply holds.
                    downloadCenter.gpcRetryNum = 0;

                    JSONObject data = object.optJSONObject("data");

                    if (data != null) {

                        JSONObject video_info = data.optJSONObject("video_info");

                        if (video_info != null) {

                            // A missing isdownload reads as 0, so it is handled like a refusal.
                            int isdownload = video_info.optInt("isdownload");

                            if (isdownload == 1) {

                                // Used here only as a rate-to-URL table filled by gpcParseJson;
                                // nothing in this method registers it with the manager.
                                LeDownloadInfo mDownloadInfo = new LeDownloadInfo();

                                // Without media no rate has a URL, and the failure below is taken.
                                JSONObject media = video_info.optJSONObject("media");
                                if (media == null) {
                                    media = new JSONObject();
                                }

                                // Reply keys map to rates as low to STANDARD, high to HIGH, super
                                // to SUPER and yuanhua to ORIGINAL.
                                JSONObject low = media.optJSONObject("low");

                                downloadCenter.gpcParseJson(low, mDownloadInfo, VideoRateType.STANDARD);

                                JSONObject high = media.optJSONObject("high");

                                downloadCenter.gpcParseJson(high, mDownloadInfo, VideoRateType.HIGH);

                                JSONObject mSuperJson = media.optJSONObject("super");
                                downloadCenter.gpcParseJson(mSuperJson, mDownloadInfo, VideoRateType.SUPER);

                                JSONObject mYuanHuaJson = media.optJSONObject("yuanhua");

                                downloadCenter.gpcParseJson(mYuanHuaJson, mDownloadInfo, VideoRateType.ORIGINAL);

                                // The rate is the default at response time; when it has no URL,
                                // standard is used instead, and when neither has one the request fails.
                                String vedioRateUrl = mDownloadInfo.getVedioRateUrl(downloadCenter.mDownloadRateType);

                                // Example: with the default rate HIGH and only low present in
                                // media, the HIGH lookup is empty and the STANDARD URL is used.
                                if (TextUtils.isEmpty(vedioRateUrl)) {
                                    // 默认获取标清码率的URL地址
                                    vedioRateUrl = mDownloadInfo.getVedioRateUrl(VideoRateType.STANDARD);
                                }
                                if (TextUtils.isEmpty(vedioRateUrl)) {
                                    LeLog.w(TAG, "下载过程中GPC请求结果中没有下载地址,vu:" + video._vu);
                                    downloadCenter.removeDownloadRequestSet(video._vu);
                                    if (downloadObserver != null) {
                                        for (LeDownloadObserver leDownloadObserver : downloadObserver) {
                                            leDownloadObserver.onRequestDownloadUrlFailed(video._uu, video._vu, "下载过程中GPC请求结果中没有下载地址");
                                        }
                                    }
                                    if (downloadCenter.urlReqyestFaileds != null && !downloadCenter.urlReqyestFaileds.containsKey(video._vu)) {
                                        downloadCenter.urlReqyestFaileds.put(video._vu, "下载过程中GPC请求结果中没有下载地址");
                                    }
                                    return;
                                }
                                // The chosen entry is Base64 text; its decoded UTF-8 form, with
                                // format and expect parameters appended, is what goes through the
                                // linkshell conversion.
                                byte[] decode = Base64.decode(vedioRateUrl, Base64.DEFAULT);

                                String download = new String(decode, Charset.forName("UTF-8"));

                                download = download + "&format=2" + "&expect=3";

                                // The pending entry is cleared before the asynchronous URL fetch;
                                // a failure of that fetch is reported by getDownloadUrl itself,
                                // not here.
                                downloadCenter.removeDownloadRequestSet(video._vu);

                                downloadCenter.getDownloadUrl(download, new DownloadCallback() {

                                    @Override
                                    public void onDownloadUrlSuccess(String url) {

                                        // Runs in getDownloadUrl's onPostExecute once the final
                                        // URL is known; the file name comes from the video_info
                                        // captured from the reply.
                                        String vedioName = toFileName(DownloadCenter.getVedioName(video_info));
                                        if (TextUtils.isEmpty(vedioName)) {
                                            vedioName = System.currentTimeMillis() + ".mp4";
                                        }

                                        StringBuilder fileSavePath = new StringBuilder(DownloadCenter.mDownloadSavePath).append(vedioName);

                                        long exsitDownloadFileLength = downloadCenter.isExsitDownloadFile(fileSavePath);

                                        // The check uses the final name without .temp, so only a
                                        // file already at that name is reused; otherwise the new
                                        // download is saved as, for example, "clip.mp4.temp".
                                        if (exsitDownloadFileLength != 0) {
                                            // 文件已存在，更新数据库中的文件实际长度
                                            LeDownloadService.getDownloadManager(downloadCenter.mContext).exsitDownloadFileUpdateDB(video._uu, video._vu, url, fileSavePath.toString(), vedioName, exsitDownloadFileLength);

                                        } else {

                                            fileSavePath.append(".temp");
                                            // 文件不存在，重新下载，以.temp后缀保存
                                            LeDownloadService.getDownloadManager(downloadCenter.mContext).addDownload(video._uu, video._vu, url, fileSavePath.toString(), vedioName);

                                        }

                                    }
                                }, video);

                            } else {
                                // Without permission, observers get onDownloadMsg rather than
                                // onRequestDownloadUrlFailed, and nothing is written to the
                                // failure map.
                                LeLog.w(LeLogMode.KLogConsoleFile, TAG, "该视频没有权限下载，vu:" + video._vu);
                                if (downloadObserver != null) {
                                    for (LeDownloadObserver leDownloadObserver : downloadObserver) {
                                        leDownloadObserver.onDownloadMsg("该视频您没有下载权限");
                                    }
                                }

                                downloadCenter.removeDownloadRequestSet(video._vu);

                                return;
                            }
                        } else {
                            // A missing video_info gives observers the generic empty-result text,
                            // while the failure map keeps the code and server message.
                            LeLog.w(TAG, "下载过程中GPC请求结果中没有下载地址,code:" + code + ",message:" + object.optString("message") + ",vu:" + video._vu);

                            downloadCenter.removeDownloadRequestSet(video._vu);

                            if (downloadObserver != null) {
                                for (LeDownloadObserver leDownloadObserver : downloadObserver) {
                                    leDownloadObserver.onRequestDownloadUrlFailed(video._uu, video._vu, "下载过程中GPC请求结果为空");
                                }
                            }

                            if (downloadCenter.urlReqyestFaileds != null && !downloadCenter.urlReqyestFaileds.containsKey(video._vu)) {
                                downloadCenter.urlReqyestFaileds.put(video._vu, "下载过程中GPC请求结果中没有下载地址,code:" + code + ",message:" + object.optString("message"));
                            }
                        }
                    } else {

                        // Missing data is reported like a missing video_info.
                        downloadCenter.gpcRetryNum = 0;

                        LeLog.w(TAG, "下载过程中GPC请求结果为空,code:" + code + ",message:" + object.optString("message") + ",vu:" + video._vu);

                        downloadCenter.removeDownloadRequestSet(video._vu);

                        if (downloadObserver != null) {
                            for (LeDownloadObserver leDownloadObserver : downloadObserver) {
                                leDownloadObserver.onRequestDownloadUrlFailed(video._uu, video._vu, "下载过程中GPC请求结果为空");
                            }
                        }

                        if (downloadCenter.urlReqyestFaileds != null && !downloadCenter.urlReqyestFaileds.containsKey(video._vu)) {
                            downloadCenter.urlReqyestFaileds.put(video._vu, "下载过程中GPC请求结果为空,code:" + code + ",message:" + object.optString("message"));
                        }
                    }

                }

            } else {
                // A null data object in the result is reported like a null result.
                downloadCenter.gpcRetryNum = 0;
                LeLog.w(TAG, "下载过程中GPC请求数据为空");

                downloadCenter.removeDownloadRequestSet(video._vu);

                if (downloadObserver != null) {
                    for (LeDownloadObserver leDownloadObserver : downloadObserver) {
                        leDownloadObserver.onRequestDownloadUrlFailed(video._uu, video._vu, "下载过程中GPC请求结果为空");
                    }
                }

                if (downloadCenter.urlReqyestFaileds != null && !downloadCenter.urlReqyestFaileds.containsKey(video._vu)) {
                    downloadCenter.urlReqyestFaileds.put(video._vu, "下载过程中GPC请求结果为空");
                }
            }
        }

    }

    /**
     * A null error is replaced so getMessage can be used below. Observers are notified before the
     * vu leaves the pending set, so an observer that calls downloadVideo for it from
     * onRequestDownloadUrlFailed is refused as already queued when the manager has no record of
     * it.
     */
    @Override
    public void onFail(ac volleyError) {
        if (volleyError == null) {
            volleyError = new ac("GPC调度过程中，请求失败，回调onFail");
        }
        LeLog.e(LeLogMode.KLogConsoleOnly, TAG, "下载GPC请求失败:" + volleyError.getMessage());

        List<LeDownloadObserver> downloadObserver = downloadCenter.mDownloadMgr.getDownloadObserver();

        if (downloadObserver != null) {
            for (LeDownloadObserver leDownloadObserver : downloadObserver) {
                leDownloadObserver.onRequestDownloadUrlFailed(video._uu, video._vu, "请求下载地址失败");
            }
        }

        if (downloadCenter.urlReqyestFaileds != null && !downloadCenter.urlReqyestFaileds.containsKey(video._vu)) {
            downloadCenter.urlReqyestFaileds.put(video._vu, "下载GPC请求失败:" + volleyError.getMessage());
        }

        downloadCenter.removeDownloadRequestSet(video._vu);

    }
}
