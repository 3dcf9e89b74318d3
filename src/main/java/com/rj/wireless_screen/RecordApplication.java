/*
 * Installs MultiDex in attachBaseContext, before onCreate, stores the instance in a static field,
 * and passes it to AppConfig.init during onCreate.
 */
package com.rj.wireless_screen;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class RecordApplication extends Application {

    private static RecordApplication instance = null;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MultiDex.install(this);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppConfig.init(instance);
    }
}
