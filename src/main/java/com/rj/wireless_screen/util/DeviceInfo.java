/*
 * Exposes the Android release string and the device model from Build, for callers that report the
 * phone's system version and model.
 */
package com.rj.wireless_screen.util;

import android.os.Build;

public class DeviceInfo {

    /**
     * 手机系统版本
     *
     * @return
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 手机机型
     *
     * @return
     */
    public static String getModel() {
        return Build.MODEL;
    }
}
