/*
 * Fetches update information over HTTP with Volley and reports it to an UpdateCallback through a
 * Handler. The constructor builds the request queue and reads the app's own version. checkUpdate
 * sends a GET and parses the reply as a JSON array whose first object carries version, description
 * and url. It fills the fields, then posts message 1 so that onUpdateInfo reads them on the
 * handler's thread. Parse or network failures post message 3 with the error text instead.
 * AppConfig keeps the last version seen, which decides whether an automatic check reports an
 * update.
 */
package com.rj.wireless_screen.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.rj.wireless_screen.AppConfig;
import com.rj.wireless_screen.update.UpdateCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateChecker {
    private int versionCode = 0;
    private String versionName;
    private String latestVersion;
    private String downloadUrl;
    private String description;
    private String updateTitle;
    private Boolean hasUpdate;
    private Context context;
    private RequestQueue requestQueue;
    private UpdateCallback listener;

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the UpdateChecker; that thread must have a looper, such as the main thread. Code
     * 1 delivers the stored result fields, 3 an error text from obj, 4 onMessage(true) and 5
     * onDismiss.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:

                    listener.onUpdateInfo(hasUpdate, downloadUrl, latestVersion, updateTitle, description);
                    break;
                case 5:
                    listener.onDismiss();
                    break;
                case 4:
                    listener.onMessage(true, "");
                    break;
                case 3:
                    // In checkUpdate, message 3 is posted only with a string built from the
                    // exception or the Volley error.
                    listener.onMessage(false, msg.obj.toString());
                    break;
            }
        }

    };

    public UpdateChecker(Context context, UpdateCallback listener) {
        this.context = context;
        this.listener = listener;
        requestQueue = Volley.newRequestQueue(context);
        loadVersionInfo();
    }


    /**
     * Falls back to "1.0.0" and code 1 if the package manager cannot find this app's own package.
     */
    private void loadVersionInfo() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "1.0.0";
            versionCode = 1;
        }
    }

    /**
     * 检查版本更新信息，在回调方法中处理相关消息
     */
    public void checkUpdate(String url, final int type) {
        // Reset before the request, so a reply that returns early still reports no update.
        hasUpdate = false;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONArray jsonArray = new JSONArray(response);

                            // An empty array means there is nothing to offer, and onUpdateInfo
                            // runs with hasUpdate false.
                            if (jsonArray.length() < 1) {
                                handler.sendEmptyMessage(1);
                                return;
                            }
                            hasUpdate = false;
                            JSONObject json = jsonArray.getJSONObject(0);
                            // version and description are optional; when a key is missing, the
                            // field keeps its current value.
                            if (json.has("version")) {
                                latestVersion = json.getString("version");
                            }

                            if (json.has("description")) {
                                description = json.getString("description");
                            }
                            AppConfig.getInstance().setChannel(latestVersion);
                            // 1: automatic check, only report versions not seen before
                            if (type == 1) {
                                // Example: stored "2.1" and server "2.1" give no update. Server
                                // "2.2", or nothing stored, reads url and flags an update. A
                                // missing url key throws and becomes message 3.
                                if (TextUtils.isEmpty(AppConfig.getInstance().getVersionName()) || !AppConfig.getInstance().getVersionName().equals(latestVersion)) {
                                    downloadUrl = json.getString("url");
                                    hasUpdate = true;
                                }
                            } else {
                                // Any other type, such as a manual check, reports an update
                                // whenever the array is non-empty.
                                downloadUrl = json.getString("url");
                                hasUpdate = true;
                            }
                            // Saving the server version here is what makes the next type 1 check
                            // with the same version report nothing.
                            AppConfig.getInstance().setVersionName(latestVersion);
                            handler.sendEmptyMessage(1);

                        } catch (Exception e) {
                            // Catches malformed JSON, a non-array reply and a missing url key; the
                            // listener then gets onMessage(false, error text).
                            handler.obtainMessage(3, e.toString()).sendToTarget();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("StringRequest", "onErrorResponse: 失败了");
                        handler.obtainMessage(3, String.valueOf(error)).sendToTarget();
                    }
                });
        // Volley runs the request off the main thread and calls the listeners on the main thread.
        requestQueue.add(stringRequest);
    }

}
