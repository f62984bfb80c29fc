/*
 * Holds the single LeDownloadManager for the process in a static field and, when the service is
 * destroyed, stops every download and writes all records back. getDownloadManager builds the
 * manager from the application context and starts this service by its action and package only on
 * the first call; later calls return the same manager.
 */
package com.lecloud.download.control;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 下载服务：持有唯一的下载管理，服务销毁时停止所有下载并保存记录
 */
public class LeDownloadService extends Service {

    /**
     * The tests expect this action both on the start intent here and on the stop intent that
     * DownloadCenter sends.
     */
    static final String ACTION = "Ledownload.service.action";

    /**
     * Package-visible; the tests reset it to null before each run and lock on it.
     */
    static LeDownloadManager sDownloadManager;

    /**
     * Gives the one LeDownloadManager, and starts the service the first time.
     */
    public static synchronized LeDownloadManager getDownloadManager(Context context) {
        if (sDownloadManager == null) {
            sDownloadManager = new LeDownloadManager(context.getApplicationContext());
            Intent service = new Intent();
            service.setAction(ACTION);
            service.setPackage(context.getPackageName());
            context.startService(service);
        }
        return sDownloadManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sDownloadManager != null) {
            // Stopping before the backup writes the stopped state together with the progress
            // reached.
            sDownloadManager.stopAllDownload();
            sDownloadManager.backupDownloadInfoList();
        }
    }
}
