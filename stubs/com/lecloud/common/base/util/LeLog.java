/*
 * Stand-in for the player SDK's log helper, which can't be had: writes to android.util.Log.
 */
package com.lecloud.common.base.util;

import android.util.Log;

public class LeLog {

    public enum LeLogMode {
        KLogConsoleFile, KLogConsoleOnly
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(LeLogMode mode, String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(LeLogMode mode, String tag, String msg) {
        Log.e(tag, msg);
    }
}
