/*
 * Abstract receiver that sorts three WifiManager broadcasts by action and calls the matching
 * abstract method. Subclasses register it for those actions and implement the handlers. Scan
 * results and the joined SSID are read through a new WifiHelper on each broadcast, not taken from
 * the intent.
 */
package com.rj.wireless_screen.wifitools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Turns the Wi-Fi state, scan results and network state broadcasts into calls.
 */
public abstract class WifiBroadcaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra defaults to WIFI_STATE_UNKNOWN and matches neither branch. The
            // enabling and disabling transition states are ignored as well.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                onWifiEnabled();
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                onWifiDisabled();
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            onScanResultsUpdated(new WifiHelper(context).getScanResults());
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // A broadcast without network info is ignored.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info == null) {
                return;
            }
            // Connecting and the other intermediate states call nothing. Only fully connected and
            // fully disconnected are reported.
            if (info.isConnected()) {
                onWifiConnected(new WifiHelper(context).getConnectedSsid());
            } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                onWifiConnectionLost();
            }
        }
    }

    public abstract void onWifiEnabled();

    public abstract void onWifiDisabled();

    public abstract void onScanResultsUpdated(List<ScanResult> results);

    /**
     * @param ssid the network joined, without quotes
     */
    public abstract void onWifiConnected(String ssid);

    public abstract void onWifiConnectionLost();
}
