/*
 * Checks the update prompt: an UpdateServer process on a free port acts as the JVM's HTTPS proxy
 * and answers the app's version check. It offers VERSION unless the app asks with that same
 * version. The installed version is 1.0, so updateServer("1.1") gets an offer and
 * updateServer("1.0") gets an empty list. Each test sets https.proxyPort again, and the last
 * setting decides where later requests go.
 */
package com.rj.wireless_screen;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {

    private Process updateServer(String version) throws Exception {
        int port = freePort();
        Process server = stub("UpdateServer", String.valueOf(port), version, "http://downloads.example/screen-" + version + ".apk", "修复投屏卡顿");
        System.setProperty("https.proxyPort", String.valueOf(port));
        return server;
    }

    /** Waits until the app has asked the server count times and had the answer. */
    private void answered(Process server, int count) throws Exception {
        // The target is count + 1 because UpdateServer prints one line at start and one line per
        // answered request; settle then runs the main looper so the result is shown.
        waitFor(() -> output(server).size() == count + 1);
        settle();
    }

    /**
     * Gives about 1 s of real time, with the main looper run after each 100 ms step.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void newVersionIsOfferedOnceAtStartAndAlwaysFromSettings() throws Exception {
        Process server = updateServer("1.1");
        grantPermissions();
        startMain();
        answered(server, 1);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复投屏卡顿", shadowOf(offer).getMessage().toString());
        shadowOf(app).clearNextStartedActivities();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://downloads.example/screen-1.1.apk", download.getDataString());

        // The automatic check offers a version once.
        main.pause().stop().destroy();
        startMain();
        answered(server, 2);
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());

        // The settings screen shows the offered version; clicking it asks again and shows a new
        // dialog even though this version was offered before.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("V1.1 可更新", text(settings, R.id.check_version));
        settings.findViewById(R.id.check_version_container).performClick();
        answered(server, 3);
        assertNotSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void currentVersionOrBadAnswerOffersNothing() throws Exception {
        Process server = updateServer("1.0");
        grantPermissions();
        startMain();
        answered(server, 1);
        // Asking with the current version gets [], so no dialog is made.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A proxy on loopback that answers through the server's certificate with a page, not JSON.
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Uses the same keystore as the UpdateServer, so the app's TLS handshake passes and only
        // the body is wrong.
        keys.init(KeyStore.getInstance(new File("target/update-server.p12"), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // A one-element array lets the lambda count, and the test thread waits on that count.
        int[] asked = new int[1];
        try (ServerSocket broken = loopbackServer(0)) {
            // Acts as a one-shot proxy: it answers CONNECT with 200, then acts as the TLS server
            // on the same socket and returns an HTML page instead of JSON.
            new Thread(() -> {
                try (Socket proxied = accept(broken)) {
                    skipHeaders(proxied.getInputStream());
                    proxied.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // Layers TLS over the socket that is already open, with autoClose true;
                    // setUseClientMode(false) makes this end the server side of the handshake.
                    SSLSocket session = (SSLSocket) tls.getSocketFactory().createSocket(proxied, null, 0, true);
                    session.setUseClientMode(false);
                    skipHeaders(session.getInputStream());
                    // Content-Length 24 is the body's length: 6 for <html>, 11 for maintenance and
                    // 7 for </html>.
                    session.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 24\r\n\r\n<html>maintenance</html>".getBytes());
                    asked[0]++;
                    // Blocks until the app closes the connection or sends more, which keeps the
                    // session up while the answer is read.
                    session.getInputStream().read();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            // Requests after this go through the one-shot proxy instead of the UpdateServer.
            System.setProperty("https.proxyPort", String.valueOf(broken.getLocalPort()));
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.check_version_container).performClick();
            waitFor(() -> asked[0] == 1);
            settle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("", text(settings, R.id.check_version));
        }
    }

    private static void skipHeaders(InputStream in) throws Exception {
        // Reads lines up to and including the blank line that ends an HTTP header block.
        BufferedReader lines = new BufferedReader(new InputStreamReader(in));
        while (!lines.readLine().isEmpty()) {
        }
    }

    @Test
    public void aboutShowsTheInstalledVersion() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.about_us_container).performClick();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, nextStarted(AboutUsActivity.class)).setup().get();
        // The installed version is 1.0, which is the version the update tests compare against.
        assertEquals("V1.0", text(about, R.id.version));
        about.findViewById(R.id.go_back).performClick();
        assertTrue(about.isFinishing());
        settings.findViewById(R.id.go_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
