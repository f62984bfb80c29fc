/*
 * Keeps one download record per vu in a list mirrored to the SQLite table download_info, and runs
 * each download on a thread of its own. New records come in through addDownload or
 * exsitDownloadFileUpdateDB by way of put, which stops and replaces any record with the same vu.
 * schedule then turns waiting records (state 0) into downloading ones (state 1) while fewer than
 * mMaxDownloadThread run. Each thread streams the HTTP body into the save path, and finish marks
 * the record finished or failed and calls schedule again to fill the freed slot. Stop, resume,
 * retry and cancel only change state or remove the record; a running thread sees a state other
 * than 1 at its next read and ends.
 */
package com.lecloud.download.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lecloud.common.base.util.LeLog;
import com.lecloud.download.info.LeDownloadInfo;
import com.lecloud.download.observer.LeDownloadObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载管理：每个vu一条下载记录，每次变化都保存到数据库，下载在后台线程中进行。
 * States: 0 waiting, 1 downloading, 2 stopped, 3 finished, 4 failed.
 */
public class LeDownloadManager {

    private static final String TAG = "DownloadControl";

    /**
     * Table used by the constructor, save and cancelDownload; vu is its primary key, so a vu has
     * at most one row.
     */
    private static final String TABLE = "download_info";

    /**
     * Opened in the constructor in the app's private ledownload.db.
     */
    private final SQLiteDatabase mDb;

    /**
     * The records in insertion order, which is the order schedule starts them in; being
     * copy-on-write, the download threads and callers can iterate it while put or cancelDownload
     * changes it without a ConcurrentModificationException.
     */
    private final List<LeDownloadInfo> mDownloadInfoList = new CopyOnWriteArrayList<>();

    /**
     * Only kept here: registerDownloadObserver adds, unregisterDownloadObserver removes and
     * getDownloadObserver hands out this same list.
     */
    private final List<LeDownloadObserver> mDownloadObserver = new CopyOnWriteArrayList<>();

    /**
     * 下载线程还在运行的记录
     */
    private final Set<LeDownloadInfo> mRunning = new HashSet<>();

    /**
     * How many download threads schedule lets run at once. 0 lets none start, so added records
     * wait in state 0; lowering it stops no running thread and only holds back new starts.
     */
    private int mMaxDownloadThread = 2;

    /**
     * Loads the saved records; those left waiting or downloading come back stopped.
     */
    LeDownloadManager(Context context) {
        mDb = context.openOrCreateDatabase("ledownload.db", Context.MODE_PRIVATE, null);
        // The cursor below reads by column index, so this order matters: 0 vu, 1 uu, 2 url, 3
        // path, 4 name, 5 state, 6 length, 7 done.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (vu TEXT PRIMARY KEY, uu TEXT, url TEXT, path TEXT, name TEXT, state INTEGER, length INTEGER, done INTEGER)");
        Cursor cursor = mDb.query(TABLE, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // LeDownloadInfo's constructor takes uu before vu, hence index 1 before index 0.
                LeDownloadInfo info = new LeDownloadInfo(cursor.getString(1), cursor.getString(0), cursor.getString(2), cursor.getString(3), cursor.getString(4));
                int state = cursor.getInt(5);
                // A new manager has an empty mRunning, so no thread is tied to these records; a
                // row saved waiting or downloading loads as stopped (2) and waits for
                // resumeDownload, while 2, 3 and 4 load as saved.
                info.setDownloadState(state == 0 || state == 1 ? 2 : state);
                info.setFileLength(cursor.getLong(6));
                info.setDownloadLength(cursor.getLong(7));
                mDownloadInfoList.add(info);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the record's eight fields as one row keyed by vu; CONFLICT_REPLACE makes each later
     * save overwrite the vu's row instead of failing on the primary key.
     */
    private void save(LeDownloadInfo info) {
        // A cancelled record stays out of the database.
        if (!mDownloadInfoList.contains(info)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("vu", info.getVu());
        values.put("uu", info.getUu());
        values.put("url", info.getDownloadUrl());
        values.put("path", info.getFileSavePath());
        values.put("name", info.getFileName());
        values.put("state", info.getDownloadState());
        values.put("length", info.getFileLength());
        values.put("done", info.getDownloadLength());
        mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Replaces the vu's record, stopping the old one.
     */
    private void put(LeDownloadInfo info) {
        LeDownloadInfo old = findDownloadInfo(info.getVu());
        if (old != null) {
            // Stopping sets the old record to 2, so its thread ends at the next read and finish
            // leaves it alone; removing it before adding the new one keeps findDownloadInfo from
            // returning the old record.
            stopDownload(old);
            mDownloadInfoList.remove(old);
        }
        mDownloadInfoList.add(info);
        save(info);
    }

    /**
     * 新的下载，从第0字节开始，保存到fileSavePath(.temp)，完成后去掉.temp
     */
    public synchronized void addDownload(String uu, String vu, String url, String fileSavePath, String fileName) {
        // Deleting whatever is at the save path makes download find length 0 and ask for the whole
        // file with no Range header, instead of resuming a leftover partial file.
        new File(fileSavePath).delete();
        put(new LeDownloadInfo(uu, vu, url, fileSavePath, fileName));
        schedule();
    }

    /**
     * 文件已经存在，记录为下载完成
     */
    public synchronized void exsitDownloadFileUpdateDB(String uu, String vu, String url, String fileSavePath, String fileName, long fileLength) {
        LeDownloadInfo info = new LeDownloadInfo(uu, vu, url, fileSavePath, fileName);
        // Recorded as finished with both lengths equal to the existing file's length; schedule is
        // not called, since it only starts records in state 0.
        info.setDownloadState(3);
        info.setFileLength(fileLength);
        info.setDownloadLength(fileLength);
        put(info);
    }

    /**
     * Starts waiting downloads in list order while fewer than the maximum run.
     */
    private synchronized void schedule() {
        for (final LeDownloadInfo info : mDownloadInfoList) {
            // Checked before each record, so with a maximum of 2 and two running, the loop returns
            // at the first record even if later ones wait.
            if (mRunning.size() >= mMaxDownloadThread) {
                return;
            }
            // mRunning.add is false while the same record still has a thread, for example one
            // stopped and resumed before its old thread reached finish; that record stays in state
            // 0 until the schedule call in finish starts it.
            if (info.getDownloadState() == 0 && mRunning.add(info)) {
                info.setDownloadState(1);
                // Saved as 1 before the thread starts, so if the process dies mid-download the
                // table holds 1, which the constructor reloads as stopped.
                save(info);
                new Thread("LeDownload-" + info.getVu()) {
                    @Override
                    public void run() {
                        boolean complete = false;
                        try {
                            complete = download(info);
                        } finally {
                            // In finally, so the slot in mRunning is given back even when download
                            // throws an unchecked exception.
                            finish(info, complete);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Goes on from the length of the file already written, and returns true when the whole file
     * arrived. A download that is no longer in state 1 stops at its next read.
     */
    private boolean download(LeDownloadInfo info) {
        File file = new File(info.getFileSavePath());
        // The file's current length is where the download goes on from: 0 after addDownload or
        // retryDownload deleted it, or the bytes a stopped download left.
        long done = file.length();
        DefaultHttpClient dhc = new DefaultHttpClient();
        HttpGet hGet = new HttpGet(info.getDownloadUrl());
        if (done > 0) {
            // Example: 1000 bytes on disk gives the header "Range: bytes=1000-".
            hGet.addHeader("Range", "bytes=" + done + "-");
        }
        try {
            HttpResponse response = dhc.execute(hGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 or 206 returns false, which finish turns into failed (4)
            // if the record is still downloading.
            if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                LeLog.w(TAG, "视频下载失败,status:" + statusCode + ",vu:" + info.getVu());
                return false;
            }
            if (statusCode == HttpStatus.SC_OK) {
                // 服务器返回了整个文件
                done = 0;
            }
            HttpEntity entity = response.getEntity();
            // Total size is the bytes kept plus this response's length; with 1000 kept and a 206
            // body of 99000 bytes this gives 100000.
            info.setFileLength(done + entity.getContentLength());
            // Creates the missing parent folders before FileOutputStream opens the file.
            file.getAbsoluteFile().getParentFile().mkdirs();
            info.setDownloadLength(done);
            InputStream in = entity.getContent();
            // Appends only when done > 0; a 200 reply reset done to 0, so the whole body
            // overwrites the partial file instead of landing after it.
            OutputStream out = new FileOutputStream(file, done > 0);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    // Checked after each read of up to 8192 bytes, so stopDownload, cancelDownload
                    // or put take effect within one buffer; what was written so far stays on disk
                    // for a later resume.
                    if (info.getDownloadState() != 1) {
                        return false;
                    }
                    out.write(buffer, 0, length);
                    done += length;
                    info.setDownloadLength(done);
                }
                // End of stream counts as complete; finish still needs the rename to succeed
                // before it marks the record finished.
                return true;
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, including the early returns and the exception, so the request
            // and its connection manager are released each time.
            hGet.abort();
            dhc.getConnectionManager().shutdown();
        }
    }

    /**
     * A download still in state 1 ends finished, renamed without ".temp", or failed.
     */
    private synchronized void finish(LeDownloadInfo info, boolean complete) {
        mRunning.remove(info);
        // Only a record still downloading is settled here; one stopped, restarted or replaced
        // meanwhile keeps the state it was given and is not saved.
        if (info.getDownloadState() == 1) {
            String path = info.getFileSavePath();
            // Strips only a trailing ".temp": "x.mp4.temp" becomes "x.mp4", and a path without
            // that ending stays as it is.
            String finalPath = path.replaceFirst("\\.temp$", "");
            if (complete && new File(path).renameTo(new File(finalPath))) {
                info.setFileSavePath(finalPath);
                // The total becomes the bytes actually counted, replacing the figure taken from
                // the response.
                info.setFileLength(info.getDownloadLength());
                info.setDownloadState(3);
            } else {
                info.setDownloadState(4);
            }
            save(info);
        }
        // Runs whatever the outcome, so the freed slot goes to the next waiting record.
        schedule();
    }

    /**
     * Linear search by vu; TextUtils.equals also matches a null vu with a null argument, and a
     * null result means no record.
     */
    public LeDownloadInfo findDownloadInfo(String vu) {
        for (LeDownloadInfo info : mDownloadInfoList) {
            if (TextUtils.equals(info.getVu(), vu)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and removals.
     */
    public List<LeDownloadInfo> getDownloadInfoList() {
        return mDownloadInfoList;
    }

    public int getDownloadInfoSize() {
        return mDownloadInfoList.size();
    }

    /**
     * True only for state 3; a vu with no record counts as not completed.
     */
    public boolean isDownloadCompleted(String vu) {
        LeDownloadInfo info = findDownloadInfo(vu);
        return info != null && info.getDownloadState() == 3;
    }

    /**
     * Only waiting or downloading records become stopped (2); finished and failed ones are left as
     * they are. A running thread is not interrupted and ends at its next read.
     */
    public synchronized void stopDownload(LeDownloadInfo info) {
        if (info.getDownloadState() == 0 || info.getDownloadState() == 1) {
            info.setDownloadState(2);
            save(info);
        }
    }

    /**
     * 停止的下载重新等待，从.temp文件的长度继续
     */
    public void resumeDownload(LeDownloadInfo info) {
        restart(info, 2, false);
    }

    /**
     * 失败的下载从第0字节重新开始
     */
    public void retryDownload(LeDownloadInfo info) {
        restart(info, 4, true);
    }

    /**
     * Moves the record to waiting only from the given state, so resumeDownload on a failed record
     * or retryDownload on a stopped one changes nothing; schedule runs either way.
     */
    private synchronized void restart(LeDownloadInfo info, int fromState, boolean fromStart) {
        if (info.getDownloadState() == fromState) {
            if (fromStart) {
                // With the file gone, download starts from byte 0 and sends no Range header.
                new File(info.getFileSavePath()).delete();
                info.setDownloadLength(0);
            }
            info.setDownloadState(0);
            save(info);
        }
        schedule();
    }

    /**
     * Each stop is saved at once; the running threads end at their next read, and their finish
     * calls find state 2 and leave it.
     */
    public synchronized void stopAllDownload() {
        for (LeDownloadInfo info : mDownloadInfoList) {
            stopDownload(info);
        }
    }

    /**
     * Stops first so a running thread ends, then drops the record from the list and the table;
     * from then on save finds it missing from the list and writes nothing back.
     */
    public synchronized void cancelDownload(LeDownloadInfo info, boolean isDeleteFile) {
        stopDownload(info);
        mDownloadInfoList.remove(info);
        mDb.delete(TABLE, "vu = ?", new String[]{info.getVu()});
        // With false the file stays on disk whether the download finished or not.
        if (isDeleteFile) {
            new File(info.getFileSavePath()).delete();
        }
    }

    /**
     * A higher limit takes effect at once through schedule; a lower one only holds back new
     * starts.
     */
    public synchronized void setMaxDownloadThread(int maxDownloadThread) {
        mMaxDownloadThread = maxDownloadThread;
        schedule();
    }

    /**
     * 保存所有记录当前的状态和已下载的长度
     */
    public void backupDownloadInfoList() {
        // Also writes the lengths that download kept only in memory while it ran, such as
        // downloadLength after each buffer.
        for (LeDownloadInfo info : mDownloadInfoList) {
            save(info);
        }
    }

    public void registerDownloadObserver(LeDownloadObserver observer) {
        // Ignores null and an observer already registered, so each observer is held at most once.
        if (observer != null && !mDownloadObserver.contains(observer)) {
            mDownloadObserver.add(observer);
        }
    }

    public void unregisterDownloadObserver(LeDownloadObserver observer) {
        mDownloadObserver.remove(observer);
    }

    public List<LeDownloadObserver> getDownloadObserver() {
        return mDownloadObserver;
    }
}
