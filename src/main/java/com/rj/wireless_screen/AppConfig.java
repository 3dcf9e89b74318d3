/*
 * Holds app-wide settings in one instance made by init from the Application. The version name is
 * read from shared preferences on construction and written back on each set; the channel lives
 * only in memory and starts empty.
 */
package com.rj.wireless_screen;

import android.app.Application;

import com.google.gson.Gson;
import com.rj.wireless_screen.util.GsonFactory;
import com.rj.wireless_screen.util.PrefUtil;

public class AppConfig {

    private String versionName;
    private static AppConfig instance;
    private Application application;
    private String channel = "";

    private Gson gson;

    /**
     * The constructor stores itself in the static instance, so getInstance returns null until init
     * has run, and a second init replaces it.
     */
    private AppConfig(Application application) {
        this.application = application;
        gson = GsonFactory.create();
        loadVersionName();

        instance = this;
    }

    public static void init(Application application) {
        new AppConfig(application);
    }

    public void loadVersionName() {
        versionName = PrefUtil.getString(application, "com.rj.wireless_screen.DEFAULT_PREF", "version_name");
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
        PrefUtil.putString(application, "com.rj.wireless_screen.DEFAULT_PREF", "version_name", versionName);
    }

    public void setChannel(String channel){
        this.channel = channel;
    }

    public String getChannel(){
        return channel;
    }

}
