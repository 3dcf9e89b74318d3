/*
 * Abstract Robolectric base for end-to-end tests of the app. Each test gets a fresh application
 * whose Wi-Fi reports a loopback address, and its log output goes to a temp directory. A created
 * RecordService is returned whenever the app binds to it. Subclasses start MainActivity with
 * startMain, launch programs from stubs/ as separate JVM processes with stub or receiver, and
 * drive the UI through helpers that tap rows, feed the scanner a generated QR image and answer
 * RecordActivity's capture prompt with a fake projection. waitFor polls while idling the main
 * looper, because the service posts its results there from worker threads.
 */
package com.rj.wireless_screen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rj.wireless_screen.util.LogUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host around the app: Wi-Fi on loopback (probes go to 127.255.255.255), the service that the
 * system would bind, the stand-ins of stubs/ as processes, and the user's taps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected RecordService service;
    protected ActivityController<MainActivity> main;
    /**
     * Set by the fake projection from projection() when the app stops it, for example when a
     * recorder's drain thread ends.
     */
    protected boolean projectionStopped;
    /**
     * Every launched process, destroyed and awaited in tearDownHost.
     */
    private List<Process> stubs = new ArrayList<>();
    /**
     * The lines each process has printed, filled by one daemon reader thread per process.
     */
    private Map<Process, List<String>> output = new HashMap<>();

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test logs into its own temp directory.
        File logDir = Files.createTempDirectory("rjlog").toFile();
        logDir.deleteOnExit();
        // deleteOnExit deletes in reverse order of registration, so this file goes before its
        // directory.
        new File(logDir, "rj-wls-log.txt").deleteOnExit();
        // A File's toString is its path, so logDir becomes that path plus a trailing slash.
        LogUtil.logDir = logDir + "/";
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        shadowOf(wifi()).setDhcpInfo(dhcp);
        // No update check leaves the machine: a closed port on loopback unless a run or test serves one.
        if (System.getProperty("https.proxyHost") == null) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", "9");
        }
        // The service is created once per test. bindService from the app then returns this
        // instance's binder, so the test and the app share one RecordService.
        service = Robolectric.buildService(RecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class), service.onBind(null));
    }

    @After
    public void tearDownHost() throws Exception {
        if (main != null) {
            main.pause();
        }
        // onDestroy stops any recorder and closes the client socket, so connected receivers see
        // the session end.
        service.onDestroy();
        for (Process stub : stubs) {
            stub.destroy();
            // waitFor blocks until each process has exited, so none outlives the test.
            stub.waitFor();
        }
    }

    protected WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    protected MainActivity startMain() {
        // setup runs create, start, resume and visible, and idle then runs whatever was posted to
        // the main looper during them.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    /** Runs a stand-in of stubs/ as its README command does, once it says it is ready. */
    protected Process stub(String name, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // The .java source file is passed directly to the current JDK's launcher, which compiles
        // and runs a single source file.
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("stubs/" + name + ".java");
        command.addAll(List.of(args));
        // stderr is merged into stdout, so error output also counts as a printed line.
        Process stub = new ProcessBuilder(command).redirectErrorStream(true).start();
        stubs.add(stub);
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        output.put(stub, lines);
        // The reader is a daemon thread, so a process that keeps its output open cannot keep the
        // test JVM alive.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(stub.getInputStream())).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        // Ready means any first line, error text included. waitFor fails the test if none comes
        // within about 10 s.
        waitFor(() -> !lines.isEmpty());
        return stub;
    }

    /** What a stand-in has printed so far. */
    protected List<String> output(Process stub) {
        return output.get(stub);
    }

    protected void waitForLine(Process stub, String start) throws InterruptedException {
        List<String> lines = output.get(stub);
        waitFor(() -> {
            // A synchronized list must be locked by hand while streaming over it, because the
            // reader thread keeps adding lines.
            synchronized (lines) {
                return lines.stream().anyMatch(line -> line.startsWith(start));
            }
        });
    }

    protected Process receiver(String name, int port) throws Exception {
        // The arguments are the name, the port and the path of a fresh temp .h264 file, in that
        // order.
        return stub("CastReceiver", name, String.valueOf(port), tempFile(".h264").getPath());
    }

    protected static File tempFile(String suffix) throws Exception {
        File file = File.createTempFile("screen", suffix);
        file.deleteOnExit();
        return file;
    }

    /** A receiver of the test's own on loopback; waits and reads give up after 10 s. */
    protected static ServerSocket loopbackServer(int port) throws Exception {
        // Bound to the loopback address only, with a backlog of 5.
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        return server;
    }

    protected static Socket accept(ServerSocket server) throws Exception {
        Socket session = server.accept();
        session.setSoTimeout(10000);
        return session;
    }

    protected static int freePort() throws Exception {
        // Port 0 asks the system for any free port, which is released again when the try block
        // closes the socket.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    protected static void idle() {
        // Runs every task queued on the main looper, including the service's handler posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // Up to 200 rounds of 50 ms, about 10 s in all, idling between checks so posted
        // main-thread work can make the condition true.
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(50);
            idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Each row of the equipment list: name, IP and, for a busy receiver, " 使用中". */
    protected static List<String> shownDevices(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // An empty list means the list view is missing or its container is not visible.
        if (list == null || activity.findViewById(R.id.fragment_container).getVisibility() != View.VISIBLE) {
            return rows;
        }
        // Measuring and laying out into a 1080×1920 frame makes the RecyclerView create its row
        // views, which are absent until then.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.skin_name)).getText() + " " + ((TextView) row.findViewById(R.id.ip_addr)).getText();
            // A visible link_state marks the receiver as busy.
            rows.add(row.findViewById(R.id.link_state).getVisibility() == View.VISIBLE ? text + " 使用中" : text);
        }
        return rows;
    }

    /**
     * getChildAt only finds rows that have been laid out, as shownDevices does.
     */
    protected static void tapRow(MainActivity activity, int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(row).performClick();
    }

    protected Notification notification() {
        // 4 is the id RecordService passes to startForeground.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Shows the scanner a picture of a QR code holding text and hands its answer back. */
    protected void scan(MainActivity activity, String text) throws Exception {
        // A 300×300 QR matrix, where a set module becomes black (0) and a clear one white
        // (0xFFFFFF).
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File picture = tempFile(".png");
        ImageIO.write(image, "png", picture);
        // The picture's path is put in the scanner.image system property before the scan button is
        // tapped.
        System.setProperty("scanner.image", picture.getPath());
        activity.findViewById(R.id.photo).performClick();
        // The intent that the tap started is used to build CaptureActivity, and that activity's
        // result goes back to MainActivity as onActivityResult would deliver it.
        Intent open = shadowOf(app).getNextStartedActivity();
        Activity scanner = Robolectric.buildActivity(cn.hugo.android.scanner.CaptureActivity.class, open).setup().get();
        shadowOf(activity).receiveResult(open, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** The activity that the service opened once connected, and the user's answer to its capture prompt. */
    protected ActivityController<RecordActivity> openRecord(boolean allowCapture) throws Exception {
        // Fails unless the next started activity is RecordActivity.
        Intent opened = nextStarted(RecordActivity.class);
        ActivityController<RecordActivity> record = Robolectric.buildActivity(RecordActivity.class, opened).setup();
        idle();
        // The next activity started after RecordActivity's setup is taken to be its capture
        // permission prompt.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        // Allowing answers RESULT_OK with a fake projection grant, and denying answers
        // RESULT_CANCELED with no data.
        shadowOf(record.get()).receiveResult(prompt, allowCapture ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allowCapture ? projection() : null);
        idle();
        return record;
    }

    protected Intent nextStarted(Class<?> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep what it polled. Each poll removes one entry
        // from the started queue, so the first non-null intent is the one checked.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(started[0].getComponent().getClassName().equals(type.getName()));
        return started[0];
    }

    /** The system's screen capture grant: a projection token whose stop is recorded. */
    protected Intent projection() {
        Binder token = new Binder();
        // A dynamic proxy implements the IMediaProjection binder interface in-process, with no
        // system service behind it.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return token;
                        case "stop":
                            projectionStopped = true;
                            return null;
                        default:
                            // Any other call returns a default: true for boolean, 0 for int, null
                            // otherwise.
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null;
                    }
                });
        // attachInterface makes queryLocalInterface on this binder return the proxy, so the
        // framework calls it directly instead of across processes.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Intent data = new Intent();
        // The result intent carries the token under the extra name that getMediaProjection reads.
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return data;
    }
}
