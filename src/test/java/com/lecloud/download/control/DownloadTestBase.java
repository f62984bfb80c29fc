/*
 * Gives each test a fresh DownloadCenter: before each test it clears the static center, the static
 * manager, the server timestamp and the saved database, starts the GPC server from
 * GpcStandInServer over a temporary videos folder, points GpcHelper at it, then sets a temporary
 * save folder and a recording observer. After each test it stops all downloads and the server.
 * Helpers write server files, read saved files, read states and poll the main looper until a
 * condition holds.
 */
package com.lecloud.download.control;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lecloud.common.gpc.GpcHelper;
import com.lecloud.common.gpc.GpcStandInServer;
import com.lecloud.common.gpc.LetvSign;
import com.lecloud.download.info.LeDownloadInfo;
import com.lecloud.download.observer.LeDownloadObserver;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the GPC stand-in server on a videos folder and gets DownloadCenter as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Context context;
    File videos;
    String save;
    HttpServer server;
    DownloadCenter center;

    /** Each onDownloadMsg, and each onRequestDownloadUrlFailed as "vu: msg". */
    final List<String> messages = new CopyOnWriteArrayList<>();

    final LeDownloadObserver observer = new LeDownloadObserver() {
        @Override
        public void onDownloadMsg(String msg) {
            messages.add(msg);
        }

        @Override
        public void onRequestDownloadUrlFailed(String uu, String vu, String msg) {
            messages.add(vu + ": " + msg);
        }
    };

    @Before
    public void startServerAndCenter() throws Exception {
        // sInstance is cleared through reflection; without that and the sDownloadManager reset, a
        // test would get the previous test's center and records.
        Field instance = DownloadCenter.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        LeDownloadService.sDownloadManager = null;
        LetvSign.mServerTimestemp = null;
        context = RuntimeEnvironment.getApplication();
        // Keeps rows of earlier tests from being loaded by the new manager.
        context.deleteDatabase("ledownload.db");
        videos = tmp.newFolder("videos");
        // Port 0 lets the system pick a free port, which is read back to build the GPC address.
        server = GpcStandInServer.start(0, videos);
        GpcHelper.sGpcAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/gpc";
        center = DownloadCenter.getInstances(context);
        // Ends with a slash because the tests build paths as save plus a file name.
        save = tmp.newFolder("save").getPath() + "/";
        center.setDownloadSavePath(save);
        center.registerDownloadObserver(observer);
    }

    @After
    public void stopServer() {
        // Stops running downloads so their threads end at their next read before the server goes
        // away.
        center.stopAllDownload();
        server.stop(0);
    }

    /** Writes the server's file of one rate of a vu, with bytes of its own. */
    byte[] video(String vu, String key, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded from vu and rate name, so a repeated call writes the same bytes, which tests that
        // rewrite a deleted server file rely on.
        new Random((vu + key).hashCode()).nextBytes(bytes);
        File dir = new File(videos, vu);
        dir.mkdirs();
        Files.write(new File(dir, key).toPath(), bytes);
        return bytes;
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    static int state(LeDownloadInfo info) {
        // -1 stands for no record, so a condition on a vu not yet added does not throw.
        return info == null ? -1 : info.getDownloadState();
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass runs the tasks queued on the main looper, such as observer callbacks, on the
        // test thread, then sleeps 10 ms so download threads can progress.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
