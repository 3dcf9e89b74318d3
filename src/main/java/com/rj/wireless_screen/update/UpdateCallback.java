/*
 * Three outcomes an update check reports: version details, a message flagged as toast or not, and
 * a dismiss signal.
 */
package com.rj.wireless_screen.update;

/**
 * Results of UpdateChecker, delivered on the main thread.
 */
public interface UpdateCallback {

    void onUpdateInfo(Boolean hasUpdate, String downloadUrl, String latestVersion, String updateTitle, String description);

    void onMessage(Boolean toast, CharSequence text);

    void onDismiss();
}
