/*
 * Checks how the main screen handles Wi-Fi: the permission request and its grant or refusal, and
 * turning Wi-Fi on and scanning once it reports enabled. It also covers scanned codes that can't
 * connect, joining the network a code names and connecting again, a failed join, and logging a
 * lost connection. Wi-Fi state is faked through Robolectric's WifiManager shadow and through
 * broadcasts sent to the app, each followed by idle() so that receivers run before the assertions.
 */
package com.rj.wireless_screen;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.rj.wireless_screen.util.LogUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WifiTest extends AppTest {

    /**
     * Counts the scan-results broadcasts that arrive at the receiver countScans registers.
     */
    private int scans;

    private void countScans() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans++;
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void setScanResults(String ssid, String capabilities) {
        // Sets up one access point with a fixed BSSID, a signal of -40 dBm and 2412 MHz; the
        // capabilities string sets its security, either WPA2-PSK or open [ESS] in these tests.
        shadowOf(wifi()).setScanResults(List.of(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", capabilities, -40, 2412)));
    }

    private void networkState(NetworkInfo.DetailedState state, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // SSIDs are passed in quotes, the form WifiInfo reports for names that decode as UTF-8.
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        // Type 1 is ConnectivityManager.TYPE_WIFI, and the coarse state follows the detailed one:
        // CONNECTED, or else DISCONNECTED.
        NetworkInfo network = ShadowNetworkInfo.newInstance(state, 1, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        idle();
    }

    @Test
    public void grantedPermissionTurnsWifiOnAndScans() throws Exception {
        wifi().setWifiEnabled(false);
        setScanResults("CastNet", "[WPA2-PSK-CCMP][ESS]");
        countScans();
        MainActivity activity = startMain();
        // The app asks for permissions with request code 123 at start, and the test answers that
        // request by hand.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_WIFI_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(wifi().isWifiEnabled());
        idle();
        // Enabling Wi-Fi must not scan at once: the scan waits for the enabled-state broadcast,
        // after which exactly one scan-results broadcast is seen.
        assertEquals(0, scans);

        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        assertEquals(1, scans);
    }

    @Test
    public void refusedPermissionLeadsToTheAppSettings() throws Exception {
        MainActivity activity = startMain();
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_WIFI_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("权限申请", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        shadowOf(app).clearNextStartedActivities();
        // The dialog's positive button opens this app's details page in the system settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.rj.wireless_screen", settings.getDataString());
    }

    @Test
    public void codesThatCannotConnectAreReported() throws Exception {
        grantPermissions();
        MainActivity activity = startMain();
        // A code from another host is rejected with the wrong-code toast.
        scan(activity, "http://other.example/?ip=2130706433&port=1");
        assertEquals("请扫描正确的二维码", ShadowToast.getTextOfLatestToast());
        // An empty ip with an ssid gives the no-network toast, and joining that ssid later brings
        // the same toast instead of a connection.
        scan(activity, "http://screencast.example/?ip=&port=1&ssid=CastNet");
        assertEquals("PC端无可用网络", ShadowToast.getTextOfLatestToast());
        // Joining the code's network gives nothing to connect to.
        networkState(NetworkInfo.DetailedState.CONNECTED, "\"CastNet\"");
        assertEquals("PC端无可用网络", ShadowToast.getTextOfLatestToast());
        // Mixing the dotted form with the integer form makes the code wrong, and none of these
        // codes opens the record screen.
        scan(activity, "http://screencast.example/?ip=2130706433,127.0.0.1&port=1");
        assertEquals("请扫描正确的二维码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unansweredCodeJoinsItsNetworkAndConnectsAgain() throws Exception {
        grantPermissions();
        setScanResults("CastNet", "[WPA2-PSK-CCMP][ESS]");
        MainActivity activity = startMain();
        idle();
        // Nothing listens on this port yet, so the first connect fails and the app joins the
        // code's network.
        int port = freePort();
        scan(activity, "http://screencast.example/?ip=2130706433&port=" + port + "&ssid=CastNet&pwd=secret12");
        waitFor(() -> shadowOf(wifi()).getLastEnabledNetwork() != null);
        int joined = shadowOf(wifi()).getLastEnabledNetwork().first;
        // The saved configuration holds the code's ssid and pwd in quotes, the form
        // WifiConfiguration uses for a named network and a text passphrase.
        assertEquals("\"CastNet\"", shadowOf(wifi()).getWifiConfiguration(joined).SSID);
        assertEquals("\"secret12\"", shadowOf(wifi()).getWifiConfiguration(joined).preSharedKey);

        // The receiver answers on the new network.
        try (ServerSocket receiver = loopbackServer(port)) {
            // Once the receiver listens and the connected broadcast names CastNet, the app
            // connects again and opens the record screen.
            networkState(NetworkInfo.DetailedState.CONNECTED, "\"CastNet\"");
            accept(receiver).close();
            nextStarted(RecordActivity.class);
        }
    }

    @Test
    public void failedJoinIsReported() throws Exception {
        grantPermissions();
        // The scan results lack CastNet, so the join fails, the failure toast shows and no network
        // is enabled.
        setScanResults("OtherNet", "[ESS]");
        MainActivity activity = startMain();
        scan(activity, "http://screencast.example/?ip=2130706433&port=" + freePort() + "&ssid=CastNet&pwd=secret12");
        waitFor(() -> "切换失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(wifi()).getLastEnabledNetwork());
    }

    @Test
    public void lostWifiIsLogged() throws Exception {
        grantPermissions();
        startMain();
        networkState(NetworkInfo.DetailedState.DISCONNECTED, "\"CastNet\"");
        // The app's log file rj-wls-log.txt in LogUtil.logDir must record the lost connection.
        String log = new String(Files.readAllBytes(Paths.get(LogUtil.logDir, "rj-wls-log.txt")), "UTF-8");
        assertTrue(log.contains("wifi连接断开"));
    }
}
