/*
 * Runs DownloadCenter off a device through Robolectric. main passes its arguments in a system
 * property, runs this class's single test with JUnitCore, prints the trace of any failure and
 * exits with 0 or 1. The test sets the save folder, rate text and GPC address, requests each vu,
 * then runs the main looper until the vus are settled or 60 seconds pass. It then prints every
 * record and the failures map and stops the service.
 */
package com.lecloud.download.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lecloud.common.gpc.GpcHelper;
import com.lecloud.download.control.DownloadCenter;
import com.lecloud.download.info.LeDownloadInfo;
import com.lecloud.download.observer.LeDownloadObserver;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does an app's part: downloads the given vus through DownloadCenter and prints what became of
 * them. Arguments: GPC_ADDRESS SAVE_DIR RATE_TEXT VU...
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    public static void main(String[] args) {
        // The sandbox loads classes again, so the arguments go over in a system property.
        System.setProperty("example.args", String.join("\n", args));
        Result result = new JUnitCore().run(DownloadExample.class);
        // A failure shows its trace here and makes the exit code 1.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args").split("\n");
        // The first three arguments are settings; each later one is a vu.
        List<String> vus = Arrays.asList(args).subList(3, args.length);
        Context context = RuntimeEnvironment.getApplication();
        DownloadCenter center = DownloadCenter.getInstances(context);
        // Adds a slash to the save folder when it is missing.
        center.setDownloadSavePath(args[1].endsWith("/") ? args[1] : args[1] + "/");
        center.setDownloadRateText(args[2]);
        GpcHelper.sGpcAddress = args[0];
        // Counts observer messages, which are added to the settled count below, since a refused vu
        // can get a message and no record.
        final AtomicInteger messages = new AtomicInteger();
        center.registerDownloadObserver(new LeDownloadObserver() {
            @Override
            public void onDownloadMsg(String msg) {
                System.out.println("message: " + msg);
                messages.incrementAndGet();
            }

            @Override
            public void onRequestDownloadUrlFailed(String uu, String vu, String msg) {
                System.out.println("failed: " + vu + ": " + msg);
            }
        });

        for (String vu : vus) {
            center.downloadVideo("example-user", "example-uu", vu);
        }
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            int settled = messages.get();
            for (String vu : vus) {
                LeDownloadInfo info = center.findDownloadInfo(vu);
                // && binds tighter than ||, so a vu counts when its record reached state 3 or 4,
                // or when the failures map holds it even with no record.
                if (info != null && info.getDownloadState() >= 3 || center.getDownloadFailedsList().containsKey(vu)) {
                    settled++;
                }
            }
            // Stops once messages plus settled vus reach the number of vus; otherwise the time-out
            // ends the loop with whatever was reached.
            if (settled >= vus.size()) {
                break;
            }
        }

        for (LeDownloadInfo info : center.getDownloadInfoList()) {
            System.out.println("vu " + info.getVu() + ": state " + info.getDownloadState() + ", " + info.getFileSavePath() + ", " + info.getDownloadLength() + " bytes");
        }
        System.out.println("failed: " + center.getDownloadFailedsList());
        // Stops the download service after the results are printed.
        DownloadCenter.destoryDownloadService(context);
    }
}
