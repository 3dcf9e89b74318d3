/*
 * One discovered device's IP, port, computer name and sink state as strings; the Gson annotations
 * name their JSON keys.
 */
package com.rj.wireless_screen.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

    @Expose
    @SerializedName("ip")
    public String ip;
    @Expose
    @SerializedName("port")
    public String port;
    @Expose
    @SerializedName("computer_name")
    public String computerName;
    @Expose
    @SerializedName("sink_state")
    public String sinkState;

}
