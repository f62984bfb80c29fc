/*
 * Stand-in for the CDE engine's helper, a native library that can't be had: the linkshell URL is
 * the URL as it is.
 */
package com.lecloud.common.cde;

import android.content.Context;

public class CDEHelper {

    public static CDEHelper newInstance(Context context) {
        return new CDEHelper();
    }

    public String getLinkShellUrl(String url) {
        return url;
    }
}
