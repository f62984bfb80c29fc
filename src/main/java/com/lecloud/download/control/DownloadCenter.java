/*
 * Drives video downloads through one shared DownloadCenter. downloadVideo checks the download
 * manager's record and a set of pending vu values, then sends a GPC request whose reply goes to
 * DownloadGpcResultParser. That parser picks a rate URL and calls getDownloadUrl. getDownloadUrl
 * converts it through CDEHelper and fetches, off the main thread, an XML reply; MyHandler extracts
 * its location element as the file URL. The pending set, the retry counter, the chosen rate and
 * the failure map are state shared with the parser. Most other public methods pass straight
 * through to LeDownloadManager.
 */
package com.lecloud.download.control;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lecloud.common.base.util.LeLog;
import com.lecloud.common.base.util.LeLog.LeLogMode;
import com.lecloud.common.cde.CDEHelper;
import com.lecloud.common.entity.Video;
import com.lecloud.common.entity.VideoRateType;
import com.lecloud.common.gpc.GpcHelper;
import com.lecloud.common.plugin.DonwloadPlugin;
import com.lecloud.download.info.LeDownloadInfo;
import com.lecloud.download.observer.LeDownloadObserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * 下载调度逻辑
 *
 */
public class DownloadCenter implements DonwloadPlugin {

    private static final String TAG = "DownloadControl";

    /**
     * 下载文件保存的路径，默认路径
     */
    public static String mDownloadSavePath = "/sdcard/LeCloud/downloadVedio/";

    /**
     * Created by getInstances, which keeps the Context from the first call; later calls with
     * another Context still get this instance.
     */
    private static DownloadCenter sInstance;

    /**
     * 当前默认下载的清晰度，默认是标清
     */
    VideoRateType mDownloadRateType = VideoRateType.STANDARD;

    Context mContext;

    /**
     * Gates only the Toast messages in downloadVideo; observer messages and log lines are sent
     * regardless.
     */
    private boolean isShowMsg;

    /**
     * Passed with each GPC request; DownloadGpcResultParser increments it on code 10071 before
     * retrying and sets it back to 0 on its other onSuccess outcomes.
     */
    int gpcRetryNum = 0;

    LeDownloadManager mDownloadMgr;

    private DownloadCenter(Context context) {
        this.mContext = context;
        mDownloadMgr = LeDownloadService.getDownloadManager(context);
        isShowMsg = true;
    }

    public static synchronized DownloadCenter getInstances(Context context) {

        if (sInstance == null) {
            sInstance = new DownloadCenter(context);
        }
        return sInstance;

    }

    /**
     * The file name is appended to this path with no separator, so the value must end with a
     * slash: "/data/dl/" plus "clip.mp4" gives "/data/dl/clip.mp4", while "/data/dl" would give
     * "/data/dlclip.mp4". The field is static and is read only when a URL arrives, so a change
     * also affects requests already waiting.
     */
    public void setDownloadSavePath(String downloadDir) {
        mDownloadSavePath = downloadDir;
    }

    public void setDownloadRate(VideoRateType type) {
        mDownloadRateType = type;
    }

    /**
     * Looks for the VideoRateType whose getValue() equals rate exactly; with no match the current
     * rate is kept, and a null rate throws NullPointerException at equals.
     */
    @Override
    public void setDownloadRateText(String rate) {
        VideoRateType[] types = VideoRateType.values();
        for (VideoRateType videoRateType : types) {
            if (rate.equals(videoRateType.getValue())) {
                setDownloadRate(videoRateType);
                break;
            }
        }

    }

    /**
     * 存放当前下载请求集合，避免重复请求
     */
    private Set<String> mDownloadRequestSet = Collections.synchronizedSet(new HashSet<String>());

    public void allowShowMsg(boolean show) {
        isShowMsg = show;
    }

    public boolean isShosMsg() {
        return isShowMsg;
    }

    /**
     * 使用当前设置的清晰度下载视频
     */
    @Override
    public void downloadVideo(String userKey, String uu, String vu) {
        downloadVideo(userKey, uu, vu, null);
    }

    /**
     * With no manager record for vu, the vu is marked pending and a GPC request is sent; with a
     * record, its state decides between reporting, resuming, or cancelling and requesting again.
     */
    public void downloadVideo(String userKey, String uu, String vu, VideoRateType type) {

        // A non-null type replaces the stored default rate, so it also applies to later calls that
        // pass no type; the parser reads the rate only when the GPC reply arrives.
        if (type != null) {
            setDownloadRate(type);
        }

        DownloadVideo downloadVideo = new DownloadVideo(this, uu, vu, userKey);
        LeDownloadInfo downloadInfo = mDownloadMgr.findDownloadInfo(vu);

        List<LeDownloadObserver> downloadObserver = mDownloadMgr.getDownloadObserver();

        if (downloadInfo == null) {
            // An empty vu takes the same branch as a duplicate, so it is reported as already
            // queued and no request is sent.
            if (!TextUtils.isEmpty(vu) && !mDownloadRequestSet.contains(vu)) {
                addDownloadRequestSet(vu);
            } else {
                if (isShowMsg)
                    Toast.makeText(mContext, "**该视频已经在下载任务中**", Toast.LENGTH_SHORT).show();

                LeLog.w(TAG, "该视频已经在下载队列中。。");
                if (downloadObserver != null) {
                    for (LeDownloadObserver leDownloadObserver : downloadObserver) {
                        leDownloadObserver.onDownloadMsg("该视频已经在下载队列中");
                    }
                }
                return;
            }

        } else {

            if (downloadInfo != null) {
                String mFileName = downloadInfo.getFileName();
                int downloadState = downloadInfo.getDownloadState();
                switch (downloadState) {
                    // States 0 and 1 are reported as already downloading and nothing else is done.
                    case 0:
                    case 1: {

                        if (isShowMsg)
                            Toast.makeText(mContext, mFileName + " 已经在下载任务中", Toast.LENGTH_SHORT).show();
                        LeLog.w(TAG, "已经开始下载视频了");

                        if (downloadObserver != null) {
                            for (LeDownloadObserver leDownloadObserver : downloadObserver) {
                                leDownloadObserver.onDownloadMsg("已经开始下载视频了");
                            }
                        }

                        return;
                    }
                    // State 2 resumes the existing record through the manager without a new GPC
                    // request.
                    case 2: {

                        mDownloadMgr.resumeDownload(downloadInfo);
                        LeLog.d(TAG, "当前视频停止下载了，现在恢复下载");
                        return;
                    }
                    // State 4 cancels the existing record with isDeleteFile true, then breaks out
                    // of the switch so a fresh GPC request is sent; any unlisted state also falls
                    // through to that request, and neither path adds vu to the pending set.
                    case 4: {
                        mDownloadMgr.cancelDownload(downloadInfo, true);
                        break;
                    }
                    // State 3 is reported as already downloaded and no request is sent.
                    case 3: {

                        if (isShowMsg)
                            Toast.makeText(mContext, mFileName + " 已经下载完成", Toast.LENGTH_SHORT).show();
                        // 下载完成

                        if (downloadObserver != null) {
                            for (LeDownloadObserver leDownloadObserver : downloadObserver) {
                                leDownloadObserver.onDownloadMsg("当前视频已经下载成功了");
                            }
                        }

                        return;
                    }
                    default:
                        break;
                }
            }

        }

        // 请求GPC下载视频
        GpcHelper.gpcDownloadRequest(mContext, userKey, uu, vu, "", "", "&playid=2", new DownloadGpcResultParser(this, downloadVideo), gpcRetryNum);

    }

    /**
     * Entries are added only here, for a vu with no manager record, and removed by each branch of
     * DownloadGpcResultParser or by cancelDownload.
     */
    private synchronized void addDownloadRequestSet(String vu) {
        mDownloadRequestSet.add(vu);
    }

    final synchronized void removeDownloadRequestSet(String vu) {
        mDownloadRequestSet.remove(vu);
    }

    public List<LeDownloadInfo> getDownloadInfoList() {
        return mDownloadMgr.getDownloadInfoList();
    }

    /**
     * 请求下载失败的集合
     */
    Map<String, String> urlReqyestFaileds = new HashMap<>();

    /**
     * Returns the live map the failure paths write into, keyed by vu; the writes in DownloadCenter
     * and DownloadGpcResultParser skip keys already present, so each vu keeps its first message.
     */
    public Map<String, String> getDownloadFailedsList() {

        if (urlReqyestFaileds == null) {
            urlReqyestFaileds = new HashMap<>();
        }
        return urlReqyestFaileds;
    }

    public int getDownloadInfoSize() {
        return mDownloadMgr.getDownloadInfoSize();
    }

    public void setMaxDownloadThread(int maxDownloadThread) {
        mDownloadMgr.setMaxDownloadThread(maxDownloadThread);
    }

    public void resumeDownload(LeDownloadInfo downloadInfo) {
        mDownloadMgr.resumeDownload(downloadInfo);

    }

    public void stopDownload(LeDownloadInfo downloadInfo) {
        mDownloadMgr.stopDownload(downloadInfo);

    }

    public void retryDownload(LeDownloadInfo downloadInfo) {
        mDownloadMgr.retryDownload(downloadInfo);

    }

    public void stopAllDownload() {
        mDownloadMgr.stopAllDownload();

    }

    /**
     * Also clears vu from the pending set, so a later downloadVideo for the same vu is not refused
     * as a duplicate.
     */
    public void cancelDownload(LeDownloadInfo downloadInfo, boolean isDeleteFile) {
        mDownloadMgr.cancelDownload(downloadInfo, isDeleteFile);
        removeDownloadRequestSet(downloadInfo.getVu());

    }

    public LeDownloadInfo findDownloadInfo(String vu) {

        return mDownloadMgr.findDownloadInfo(vu);
    }

    @Override
    public String getDownloadFilePath(String vu) {
        LeDownloadInfo findDownloadInfo = findDownloadInfo(vu);
        if (findDownloadInfo != null) {
            return findDownloadInfo.getFileSavePath();
        }
        return null;
    }

    @Override
    public boolean isDownloadCompleted(String vu) {
        return mDownloadMgr.isDownloadCompleted(vu);
    }

    public void backupDownloadInfoList() {
        mDownloadMgr.backupDownloadInfoList();

    }

    /**
     * Static and independent of the singleton: it stops the service matched by
     * LeDownloadService.ACTION within this app's package, leaving sInstance and its manager
     * reference in place.
     */
    public static void destoryDownloadService(Context context) {
        Intent service = new Intent();
        service.setAction(LeDownloadService.ACTION);
        service.setPackage(context.getPackageName());
        context.stopService(service);
    }

    public void registerDownloadObserver(LeDownloadObserver observer) {

        mDownloadMgr.registerDownloadObserver(observer);
    }


    public void unregisterDownloadObserver(LeDownloadObserver observer) {
        mDownloadMgr.unregisterDownloadObserver(observer);
    }


    /**
     * 获取下载的Url地址，需要异步执行
     *
     * @param linkShellUrl 需要经过linkshell鉴权的地址
     * @return 始终为null，结果通过callback回调
     */
    final String getDownloadUrl(final String linkShellUrl, final DownloadCallback callback, final DownloadVideo video) {

        // Converted on the calling thread before the background task starts; only the HTTP fetch
        // runs in doInBackground.
        final String url = CDEHelper.newInstance(mContext).getLinkShellUrl(linkShellUrl);

        LeLog.d(TAG, "下载的 linkshell鉴权Url:" + url);

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                return requestDownloadUrl(url);
            }

            @Override
            protected void onPostExecute(String downloadUrl) {

                LeLog.d(TAG, "下载的Url地址是:" + downloadUrl);

                // An empty or null URL, or a null callback, counts as failure: observers get
                // onRequestDownloadUrlFailed and the vu goes into the failure map. onPostExecute
                // runs on the main thread, so the callback does too.
                if (!TextUtils.isEmpty(downloadUrl) && callback != null) {
                    callback.onDownloadUrlSuccess(downloadUrl);
                } else {

                    List<LeDownloadObserver> downloadObserver = mDownloadMgr.getDownloadObserver();

                    if (downloadObserver != null) {
                        for (LeDownloadObserver leDownloadObserver : downloadObserver) {
                            leDownloadObserver.onRequestDownloadUrlFailed(video._uu, video._vu, "请求下载地址失败");
                        }
                    }

                    if (urlReqyestFaileds != null && !urlReqyestFaileds.containsKey(video._vu)) {
                        urlReqyestFaileds.put(video._vu, "请求下载地址失败");
                    }

                }

            }
        }.execute(null, null, null);

        return null;
    }


    /**
     * 请求获取下载的url地址
     *
     * @param linkShellUrl 请求调度url地址
     * @return 解析出的下载地址，失败时为null
     */
    final String requestDownloadUrl(String linkShellUrl) {

        // Returns null when the address is null, the status line is missing, the status is not
        // 200, or any exception is thrown while requesting.
        String downloadUrl = null;
        DefaultHttpClient dhc = new DefaultHttpClient();

        try {

            if (linkShellUrl != null) {

                HttpGet hGet = new HttpGet(linkShellUrl);

                HttpResponse response = dhc.execute(hGet);
                StatusLine statusLine = response.getStatusLine();

                if (statusLine != null) {
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        InputStream stream = entity.getContent();
                        // 解析视频下载链接
                        downloadUrl = parseDownloadUrl(stream);
                    } else {
                        LeLog.e(LeLogMode.KLogConsoleFile, TAG, "下载地址请求失败。。");
                    }
                } else {

                    LeLog.e(LeLogMode.KLogConsoleFile, TAG, "视频下载失败，下载请求调度无法连接服务器");
                }
            } else {
                LeLog.e(LeLogMode.KLogConsoleFile, TAG, "视频下载失败，调度地址为null");

            }
        } catch (ClientProtocolException e) {

            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the client's connections, and with them the response stream.
            dhc.getConnectionManager().shutdown();
        }

        return downloadUrl;

    }

    private String parseDownloadUrl(InputStream stream) {

        String location = null;

        try {
            SAXParser parser;
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill in localName, which MyHandler compares against
            // "location"; without it localName may be empty.
            factory.setNamespaceAware(true);
            parser = factory.newSAXParser();
            try {
                // 禁止加载外部实体
                parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // 解析器不支持这些特性时保持默认配置
            }
            MyHandler handler = new MyHandler(this);
            // The result is null if parsing fails, and an empty string if the document parsed but
            // had no location element; getDownloadUrl treats both as failure.
            parser.parse(stream, handler);
            location = handler.getDownloadurl();

        } catch (ParserConfigurationException e) {

            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return location;
    }

    /**
     * A null object, meaning the rate is absent from the response, or one without play_url leaves
     * that rate without a URL. Only main_url is stored, keyed by type.
     */
    final void gpcParseJson(JSONObject object, LeDownloadInfo mDownloadInfo, VideoRateType type) {

        if (object != null && object.optJSONObject("play_url") != null) {
            Gson gson = new Gson();
            JSONObject play_url = object.optJSONObject("play_url");
            String definition = object.optString("definition");

            // Only main_url is kept from the mapped Video; the parser calls this once per rate on
            // one fresh LeDownloadInfo to build a rate-to-URL table.
            Video video = gson.fromJson(play_url.toString(), Video.class);

            video.setDefinition(definition);

            mDownloadInfo.putVedioRateUrl(type, video.getMain_url());

        }

    }

    /**
     * Returns the video_name value, or an empty string when the key is missing; the caller then
     * falls back to a timestamp file name.
     */
    static String getVedioName(JSONObject jsonObject) {
        String vedioName = "";

        try {
            vedioName = jsonObject.getString("video_name");
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return vedioName;
    }

    /**
     * Returns the size of an existing regular file at the path, else 0; an existing empty file
     * also yields 0, so the caller treats it as absent and starts a new .temp download.
     */
    final long isExsitDownloadFile(StringBuilder fileSavePath) {
        File file = new File(fileSavePath.toString());
        // 判断文件是否存在
        return file.isFile() && file.exists() ? file.length() : 0L;
    }

}
