package com.rj.wireless_screen.model;

import com.google.a.a.c;

/**
 * receiveDevices fills all four fields as raw reply strings.
 */
public class DeviceInfo {

    @com.google.a.a.a
    @c(a = "ip")
    public String ip;
    @com.google.a.a.a
    @c(a = "port")
    public String port;
    @com.google.a.a.a
    @c(a = "computer_name")
    public String computerName;
    @com.google.a.a.a
    @c(a = "sink_state")
    public String sinkState;

}
