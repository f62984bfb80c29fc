/*
 * Drives DownloadCenter the way an app does, against the GPC server started by DownloadTestBase.
 * The tests check which rate's file is fetched and where it is saved, that a bad server timestamp
 * still ends in a download, what observers and toasts receive on refusals and failures, and that a
 * file already on disk is recorded as finished. Each test queues its vus and then polls with
 * waitFor, which also runs the main looper.
 */
package com.lecloud.download.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lecloud.common.entity.VideoRateType;
import com.lecloud.common.gpc.GpcHelper;
import com.lecloud.common.gpc.LetvSign;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DownloadCenterTest extends DownloadTestBase {

    @Test
    public void downloadsEachVideoAtTheChosenRate() throws Exception {
        // Each vu has files at two rates of different sizes, so matching bytes show that the HIGH
        // file was the one fetched.
        video("v1", "low", 1000);
        byte[] v1 = video("v1", "high", 300000);
        video("v2", "low", 1000);
        byte[] v2 = video("v2", "high", 200000);
        center.setDownloadRate(VideoRateType.HIGH);

        center.downloadVideo("key", "uu", "v1");
        center.downloadVideo("key", "uu", "v2");
        waitFor(() -> center.isDownloadCompleted("v1") && center.isDownloadCompleted("v2"));

        // The saved file is named after the vu with ".mp4" in the save folder, and the ".temp"
        // name is checked gone below.
        assertEquals(save + "v1.mp4", center.getDownloadFilePath("v1"));
        assertArrayEquals(v1, read(save + "v1.mp4"));
        assertArrayEquals(v2, read(center.getDownloadFilePath("v2")));
        assertEquals(3, state(center.findDownloadInfo("v2")));
        // One record per vu.
        assertEquals(2, center.getDownloadInfoSize());
        assertFalse(new File(save + "v1.mp4.temp").exists());
    }

    @Test
    public void rateTextMissingRateAndVideoName() throws Exception {
        // Two rate texts are set in turn; the assertions below expect v3's super file and v4's low
        // file, not its high one.
        center.setDownloadRateText("超清");
        center.setDownloadRateText("蓝光");
        video("v3", "low", 1000);
        byte[] v3 = video("v3", "super", 2000);
        // A name file with a path-like name for v3; the expected save path uses only its last
        // part, "b.mp4".
        Files.writeString(new File(videos, "v3/name").toPath(), "a/b.mp4");
        byte[] v4 = video("v4", "low", 3000);
        video("v4", "high", 4000);

        center.downloadVideo("key", "uu", "v3");
        center.downloadVideo("key", "uu", "v4");
        waitFor(() -> center.isDownloadCompleted("v3") && center.isDownloadCompleted("v4"));

        assertEquals(save + "b.mp4", center.getDownloadFilePath("v3"));
        assertArrayEquals(v3, read(save + "b.mp4"));
        assertArrayEquals(v4, read(save + "v4.mp4"));
    }

    @Test
    public void timestampErrorIsRetried() throws Exception {
        byte[] v5 = video("v5", "low", 1000);
        // A server timestamp far from the clock; the test expects the download still to finish,
        // the stored timestamp to end within 60 seconds of the current time and gpcRetryNum to be
        // back at 0.
        LetvSign.mServerTimestemp = "1";

        center.downloadVideo("key", "uu", "v5");
        waitFor(() -> center.isDownloadCompleted("v5"));

        assertArrayEquals(v5, read(save + "v5.mp4"));
        assertTrue(Math.abs(Long.parseLong(LetvSign.mServerTimestemp) - System.currentTimeMillis() / 1000) < 60);
        assertEquals(0, center.gpcRetryNum);
    }

    @Test
    public void refusalsAndFailuresReachObservers() throws Exception {
        video("v6", "low", 1000);
        // The nodownload marker makes the server refuse v6, which the expected messages show as
        // the permission notice.
        new File(videos, "v6/nodownload").createNewFile();
        // Showing messages off means the empty vu raises no toast; once on, the two nosuchvu
        // requests together raise exactly one toast.
        center.allowShowMsg(false);

        center.downloadVideo("key", "uu", "");
        assertNull(ShadowToast.getLatestToast());
        center.allowShowMsg(true);
        center.downloadVideo("key", "uu", "nosuchvu");
        center.downloadVideo("key", "uu", "nosuchvu");
        assertEquals(1, ShadowToast.shownToastCount());
        center.downloadVideo("key", "uu", "v6");
        // Four observer messages are expected in this exact order.
        waitFor(() -> messages.size() == 4);

        assertEquals(Arrays.asList("该视频已经在下载队列中", "该视频已经在下载队列中", "nosuchvu: no video nosuchvu", "该视频您没有下载权限"), messages);
        assertEquals("下载过程中GPC请求失败,code:10001,message:no video nosuchvu", center.getDownloadFailedsList().get("nosuchvu"));
        // Only nosuchvu's GPC failure is kept in the failures map, and none of these vus left a
        // record.
        assertEquals(1, center.getDownloadFailedsList().size());
        assertEquals(0, center.getDownloadInfoSize());

        // No media, and media without the chosen or the standard rate: each fails and can be asked again.
        new File(videos, "v9").mkdirs();
        video("v10", "super", 1000);
        center.downloadVideo("key", "uu", "v9");
        center.downloadVideo("key", "uu", "v10");
        waitFor(() -> messages.size() == 6);
        center.downloadVideo("key", "uu", "v9");
        waitFor(() -> messages.size() == 7);
        assertTrue(messages.containsAll(Arrays.asList("v9: 下载过程中GPC请求结果中没有下载地址", "v10: 下载过程中GPC请求结果中没有下载地址")));
        // The seventh message must be v9's second failure.
        assertEquals("v9: 下载过程中GPC请求结果中没有下载地址", messages.get(6));
        assertEquals("下载过程中GPC请求结果中没有下载地址", center.getDownloadFailedsList().get("v10"));

        // Nothing listens at the GPC address now.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        GpcHelper.sGpcAddress = "http://127.0.0.1:" + closed.getLocalPort() + "/gpc";
        center.downloadVideo("key", "uu", "v7");
        waitFor(() -> messages.size() == 8);
        assertEquals("v7: 请求下载地址失败", messages.get(7));
        // The failures map keeps a fixed prefix followed by the connection error, unlike the
        // shorter observer message.
        assertTrue(center.getDownloadFailedsList().get("v7").startsWith("下载GPC请求失败:"));

        // Once unregistered, the observer gets nothing, so the count stays at 8.
        center.unregisterDownloadObserver(observer);
        center.downloadVideo("key", "uu", "");
        assertEquals(8, messages.size());
    }

    @Test
    public void fileAlreadyThereIsRecordedFinished() throws Exception {
        video("v8", "low", 1000);
        // The file exists under its final name before the request; the test expects it untouched
        // and recorded finished with its own length, 3 bytes for "old", not the server's 1000.
        Files.writeString(new File(save + "v8.mp4").toPath(), "old");

        center.downloadVideo("key", "uu", "v8");
        waitFor(() -> center.isDownloadCompleted("v8"));

        assertEquals("old", Files.readString(new File(save + "v8.mp4").toPath()));
        assertEquals(3, center.findDownloadInfo("v8").getFileLength());
        assertEquals(save + "v8.mp4", center.getDownloadFilePath("v8"));
    }
}
