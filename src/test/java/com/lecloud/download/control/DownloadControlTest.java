/*
 * Tests the manager through DownloadCenter: the running-thread limit, stopping everything,
 * reloading saved records, resuming from a partial file, what downloadVideo does to a record in
 * each state, cancelling, and the service's start, destroy and stop. queue first sets the limit to
 * 0 so that every record can be set up while it waits in state 0. Several tests read the static
 * LeDownloadService.sDownloadManager or build a second LeDownloadManager to see what was saved to
 * the table.
 */
package com.lecloud.download.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lecloud.download.info.LeDownloadInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloadControlTest extends DownloadTestBase {

    /** Queues the vus with no download thread allowed, so each record waits in state 0. */
    void queue(String... vus) throws Exception {
        center.setMaxDownloadThread(0);
        for (String vu : vus) {
            center.downloadVideo("key", "uu", vu);
        }
        waitFor(() -> center.getDownloadInfoSize() == vus.length);
    }

    @Test
    public void maxThreadsStopAllRestartAndResume() throws Exception {
        byte[] a = video("a", "low", 100000);
        byte[] b = video("b", "low", 100000);
        queue("a", "b");

        // The list order of a and b is not fixed, so the test names them by position and later
        // picks the source bytes by vu.
        LeDownloadInfo running = center.getDownloadInfoList().get(0);
        LeDownloadInfo waiting = center.getDownloadInfoList().get(1);
        // Holding the manager keeps the running download from ending meanwhile.
        synchronized (LeDownloadService.sDownloadManager) {
            // With one slot, the first record starts and the second stays waiting.
            center.setMaxDownloadThread(1);
            assertEquals(1, state(running));
            assertEquals(0, state(waiting));
            // A second manager reads the table, where the two were saved as 1 and 0, and loads
            // both as stopped.
            LeDownloadManager restarted = new LeDownloadManager(context);
            assertEquals(2, state(restarted.findDownloadInfo("a")));
            assertEquals(2, state(restarted.findDownloadInfo("b")));

            center.stopAllDownload();
            assertEquals(2, state(running));
            assertEquals(2, state(waiting));
        }

        // Part of the waiting one is on disk; the server's first bytes then change, so only a
        // Range request for the rest gives the source's bytes.
        byte[] source = "a".equals(waiting.getVu()) ? a : b;
        Files.write(new File(waiting.getFileSavePath()).toPath(), Arrays.copyOf(source, 1000));
        byte[] changed = source.clone();
        Arrays.fill(changed, 0, 1000, (byte) 0);
        Files.write(new File(videos, waiting.getVu() + "/low").toPath(), changed);
        // Resuming the first and calling downloadVideo on the stopped second both put them back to
        // waiting; the second then goes on from its 1000 bytes on disk.
        center.resumeDownload(running);
        center.downloadVideo("key", "uu", waiting.getVu());
        waitFor(() -> center.isDownloadCompleted("a") && center.isDownloadCompleted("b"));
        assertArrayEquals(source, read(center.getDownloadFilePath(waiting.getVu())));
        // Only the length is checked for the first, whose server file was not changed.
        assertEquals(100000, read(center.getDownloadFilePath(running.getVu())).length);
    }

    @Test
    public void downloadVideoOnSavedRecords() throws Exception {
        byte[] a = video("a", "low", 3000);
        byte[] b = video("b", "low", 4000);
        byte[] c = video("c", "low", 5000);
        queue("a", "b", "c");
        // On a record already waiting, downloadVideo only sends a message.
        center.downloadVideo("key", "uu", "a");
        assertEquals("已经开始下载视频了", messages.get(0));
        center.stopDownload(center.findDownloadInfo("a"));
        // On a stopped record it puts the record back to waiting.
        center.downloadVideo("key", "uu", "a");
        assertEquals(0, state(center.findDownloadInfo("a")));

        // b and c fail: their files are gone from the server.
        new File(videos, "b/low").delete();
        new File(videos, "c/low").delete();
        // Three slots start all three; b and c fail because the server has no files for them.
        center.setMaxDownloadThread(3);
        waitFor(() -> center.isDownloadCompleted("a") && state(center.findDownloadInfo("b")) == 4 && state(center.findDownloadInfo("c")) == 4);
        // On a finished record it only sends a message.
        center.downloadVideo("key", "uu", "a");
        assertEquals("当前视频已经下载成功了", messages.get(1));

        video("b", "low", 4000);
        video("c", "low", 5000);
        String bPath = center.getDownloadFilePath("b");
        Files.writeString(new File(bPath).toPath(), "junk");
        // On a failed record downloadVideo removes the record and its file before asking again,
        // unlike retryDownload, which keeps the record and deletes only the file.
        center.downloadVideo("key", "uu", "b");
        assertNull(center.findDownloadInfo("b"));
        assertFalse(new File(bPath).exists());
        Files.writeString(new File(center.getDownloadFilePath("c")).toPath(), "junk");
        center.retryDownload(center.findDownloadInfo("c"));
        waitFor(() -> center.isDownloadCompleted("b") && center.isDownloadCompleted("c"));
        assertArrayEquals(a, read(save + "a.mp4"));
        assertArrayEquals(b, read(save + "b.mp4"));
        assertArrayEquals(c, read(save + "c.mp4"));
    }

    @Test
    public void cancelRemovesRecordAndMaybeFile() throws Exception {
        video("a", "low", 3000);
        video("b", "low", 3000);
        center.downloadVideo("key", "uu", "a");
        center.downloadVideo("key", "uu", "b");
        waitFor(() -> center.isDownloadCompleted("a") && center.isDownloadCompleted("b"));

        // false keeps a.mp4 on disk and true deletes b.mp4; both rows leave the table, as a fresh
        // manager shows.
        center.cancelDownload(center.findDownloadInfo("a"), false);
        center.cancelDownload(center.findDownloadInfo("b"), true);

        assertEquals(0, center.getDownloadInfoSize());
        assertEquals(0, new LeDownloadManager(context).getDownloadInfoSize());
        assertTrue(new File(save + "a.mp4").exists());
        assertFalse(new File(save + "b.mp4").exists());
    }

    @Test
    public void serviceStartsAndItsDestroyStopsAllAndBacksUp() throws Exception {
        // Once a center exists, getInstances(null) returns the same one.
        assertSame(center, DownloadCenter.getInstances(null));
        Application app = (Application) context;
        // The first getInstances started the service with its action and package.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("Ledownload.service.action", started.getAction());
        assertEquals(context.getPackageName(), started.getPackage());

        video("a", "low", 3000);
        queue("a");
        LeDownloadInfo info = center.findDownloadInfo("a");
        // A length set only in memory, which only the backup in onDestroy writes to the table.
        info.setDownloadLength(7);
        // A new service object's onDestroy still acts on the static manager: it stops a and saves
        // it.
        Robolectric.buildService(LeDownloadService.class).create().destroy();
        assertEquals(2, state(info));
        assertEquals(7, new LeDownloadManager(context).findDownloadInfo("a").getDownloadLength());

        // Stopping the service is expected to use the same action and package as starting it.
        DownloadCenter.destoryDownloadService(context);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals("Ledownload.service.action", stopped.getAction());
        assertEquals(context.getPackageName(), stopped.getPackage());
    }
}
