/*
 * Keeps an activity plus the version, link and description given to setUpdateInfo, and builds an
 * AlertDialog from them each time show is called.
 */
package com.rj.wireless_screen.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Offers a newer version. 立即更新 opens the download link in the browser, 以后再说 closes.
 */
public class UpdateDialog {

    private Activity activity;
    private String version;
    private String url;
    private String description;

    public UpdateDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must be called before show, or the title reads "Vnull" because the version is still null.
     */
    public void setUpdateInfo(String version, String url, String description) {
        this.version = version;
        this.url = url;
        this.description = description;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 V" + version)
                .setMessage(description)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An ACTION_VIEW intent with the parsed link lets the system pick the app.
                        // The negative button has no listener, so it only dismisses.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
