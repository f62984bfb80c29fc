/*
 * Stand-in for the player SDK's GPC client, which can't be had: a plain HTTP GET to sGpcAddress on
 * a background thread, the answer handed back on the main thread.
 */
package com.lecloud.common.gpc;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.levolley.ac;
import com.lecloud.common.base.net.BaseCallback;
import com.lecloud.common.base.net.json.ResultJson;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GpcHelper {

    /**
     * The GPC server's address; apps, tests and the example point it at their server.
     */
    public static String sGpcAddress = "http://localhost:8080/gpc";

    public static void gpcDownloadRequest(Context context, String userKey, String uu, String vu, String extra1, String extra2, String params, final BaseCallback<JSONObject> callback, int retryNum) {
        String tm = LetvSign.mServerTimestemp != null ? LetvSign.mServerTimestemp : String.valueOf(System.currentTimeMillis() / 1000);
        StringBuilder url = new StringBuilder(sGpcAddress).append("?user=").append(Uri.encode(userKey)).append("&uu=").append(Uri.encode(uu)).append("&vu=").append(Uri.encode(vu)).append("&tm=").append(tm).append("&retry=").append(retryNum);
        if (!TextUtils.isEmpty(extra1)) {
            url.append("&extra1=").append(Uri.encode(extra1));
        }
        if (!TextUtils.isEmpty(extra2)) {
            url.append("&extra2=").append(Uri.encode(extra2));
        }
        url.append(params);
        final String requestUrl = url.toString();

        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... nothing) {
                DefaultHttpClient dhc = new DefaultHttpClient();
                try {
                    HttpResponse response = dhc.execute(new HttpGet(requestUrl));
                    int statusCode = response.getStatusLine().getStatusCode();
                    String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                    return statusCode == HttpStatus.SC_OK ? new JSONObject(body) : new ac("GPC status " + statusCode);
                } catch (Exception e) {
                    return new ac(String.valueOf(e));
                } finally {
                    dhc.getConnectionManager().shutdown();
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof JSONObject) {
                    callback.onSuccess(new ResultJson<>((JSONObject) result));
                } else {
                    callback.onFail((ac) result);
                }
            }
        }.execute();
    }
}
