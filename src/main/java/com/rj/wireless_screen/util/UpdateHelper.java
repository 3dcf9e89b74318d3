/*
 * Starts an update check for the given local version and turns the result into a message for the
 * caller's Handler. The callback sends what 0x111 with a boolean "msg" in the data Bundle telling
 * whether an update exists. When showDialog is set and there is an update, it also opens an
 * UpdateDialog with the version, download link and description. Error and dismiss callbacks are
 * empty, so after a failure the caller's handler receives nothing.
 */
package com.rj.wireless_screen.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rj.wireless_screen.update.UpdateCallback;
import com.rj.wireless_screen.update.UpdateDialog;

public class UpdateHelper {

    public static void checkUpdate(final Context context, String localVersion,
                                   final Handler handler,
                                   final boolean showDialog, int type) {
        // The local version is appended as the version query parameter.
        String checkUrl = "https://updates.example/update/version/checkupdate.action?"
                + "id=YOUR_APP_ID"
                + "&version=" + localVersion;


        UpdateChecker checker = new UpdateChecker(context, new UpdateCallback() {
            @Override
            public void onUpdateInfo(Boolean hasUpdate, String downloadUrl,
                                     String latestVersion, String updateTitle, String description) {
                Message msg = new Message();
                msg.what = 0x111;
                Bundle b = new Bundle();
                if (!hasUpdate) {
                    b.putBoolean("msg", false);
                    msg.setData(b);
                    handler.sendMessage(msg);
                } else {
                    b.putBoolean("msg", true);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    if (showDialog) {
                        // The cast requires context to be an Activity whenever showDialog is true
                        // and an update is found.
                        UpdateDialog dialog = new UpdateDialog((Activity) context);
                        dialog.setUpdateInfo(latestVersion, downloadUrl, description);
                        dialog.show();
                    }
                }

            }

            @Override
            public void onMessage(Boolean toast, CharSequence text) {

            }

            @Override
            public void onDismiss() {

            }
        });
        // type is passed through unchanged: 1 reports only a version not seen before, other values
        // report any version returned.
        checker.checkUpdate(checkUrl, type);
    }

}
