/*
 * Wraps the system WifiManager, taken from the application context. Besides pass-through calls, it
 * strips quotes from the current SSID. It also joins a network by building a WifiConfiguration
 * from the matching scan result, then updating a saved entry with the same SSID or adding a new
 * one, and finally enabling it and reconnecting.
 */
package com.rj.wireless_screen.wifitools;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiHelper {

    private WifiManager wifiManager;

    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void openWifi() {
        wifiManager.setWifiEnabled(true);
    }

    public void startScan() {
        wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    /**
     * The system reports the SSID in quotes. They are removed here.
     */
    public String getConnectedSsid() {
        // For example, a reported "\"Lab\"" becomes Lab. Every double quote is removed, including
        // any inside the name.
        return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }

    /**
     * Waits up to 5 s for Wi-Fi to be on, then joins ssid with the security that its scan result
     * announces. False when ssid is not among scanResults or the network cannot be enabled.
     */
    public boolean connectWifi(String ssid, String password, List<ScanResult> scanResults) throws InterruptedException {
        // 25 checks of 200 ms make up the 5 s. If Wi-Fi is still off afterwards, the method goes
        // on anyway.
        for (int i = 0; i < 25 && !isWifiEnabled(); i++) {
            Thread.sleep(200);
        }
        ScanResult target = null;
        for (ScanResult result : scanResults) {
            // The match is exact and case-sensitive, and the first scan result with this SSID
            // decides the security type.
            if (ssid.equals(result.SSID)) {
                target = result;
                break;
            }
        }
        if (target == null) {
            return false;
        }

        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes text SSIDs and keys wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        // WPA is checked first, so capabilities that also list WEP get WPA-PSK. Strings such as
        // "WPA2-PSK" also contain "WPA".
        if (target.capabilities.contains("WPA")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + password + "\"";
        } else if (target.capabilities.contains("WEP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            // The password goes into key slot 0, which is also set as the slot used for sending.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
        } else {
            // An open network takes no key, so the password is ignored.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        // A saved network of the same SSID is updated instead of added twice.
        int networkId = -1;
        for (WifiConfiguration saved : wifiManager.getConfiguredNetworks()) {
            // Both sides are compared in quoted form, as the system stores saved SSIDs with
            // quotes.
            if (config.SSID.equals(saved.SSID)) {
                config.networkId = saved.networkId;
                // A failed update returns -1, so the code falls through to adding a new entry.
                networkId = wifiManager.updateNetwork(config);
                break;
            }
        }
        if (networkId == -1) {
            networkId = wifiManager.addNetwork(config);
        }
        // Passing true disables the other saved networks, so the system joins this one.
        if (!wifiManager.enableNetwork(networkId, true)) {
            return false;
        }
        return wifiManager.reconnect();
    }
}
