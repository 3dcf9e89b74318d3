package com.rj.wireless_screen;

import android.app.Activity;
import android.app.Notification;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CastTest extends AppTest {

    private MainActivity castFromList(Process receiver) throws Exception {
        grantPermissions();
        MainActivity activity = startMain();
        waitFor(() -> shownDevices(activity).size() == 1);
        tapRow(activity, 0);
        waitForLine(receiver, "session from");
        return activity;
    }

    private static String notificationText(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void tapOnListedReceiverCastsUntilEnded() throws Exception {
        Process receiver = receiver("Office PC", freePort());
        MainActivity activity = castFromList(receiver);
        // A second tap within 1.2 s is refused.
        tapRow(activity, 0);
        assertEquals("操作过于频繁,请稍等一会儿重试", ShadowToast.getTextOfLatestToast());

        ActivityController<RecordActivity> record = openRecord(true);
        assertEquals("投屏中", text(record.get(), R.id.content));
        assertEquals("结束投屏", text(record.get(), R.id.button));
        assertEquals(1, service.getConnectState());
        assertEquals("投屏中", notificationText(notification()));

        notification().contentIntent.send();
        nextStarted(RecordActivity.class);
        assertTrue(notification() != null);

        record.get().findViewById(R.id.button).performClick();
        assertTrue(record.get().isFinishing());
        assertNull(notification());
        waitForLine(receiver, "session ended");
        waitFor(() -> projectionStopped);
    }

    @Test
    public void receiverEndingTheSessionClosesTheScreen() throws Exception {
        Process receiver = receiver("Office PC", freePort());
        castFromList(receiver);
        ActivityController<RecordActivity> record = openRecord(true);

        receiver.getOutputStream().write("stop\n".getBytes());
        receiver.getOutputStream().flush();
        waitFor(() -> record.get().isFinishing());
        assertNull(service.client);
        assertNull(notification());
    }

    @Test
    public void afterDropTheCastReconnects() throws Exception {
        try (ServerSocket receiver = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            grantPermissions();
            MainActivity activity = startMain();
            scan(activity, "http://screencast.example/?ip=2130706433&port=" + receiver.getLocalPort());
            Socket first = receiver.accept();
            ActivityController<RecordActivity> record = openRecord(true);
            drop(first);
            waitFor(() -> "已断开".equals(text(record.get(), R.id.content)));
            assertEquals("重新连接", text(record.get(), R.id.button));
            assertEquals("已断开", notificationText(notification()));

            // The notification brings the screen back and goes away.
            notification().contentIntent.send();
            nextStarted(RecordActivity.class);
            assertNull(notification());

            record.get().findViewById(R.id.button).performClick();
            Socket second = receiver.accept();
            waitFor(() -> "投屏中".equals(text(record.get(), R.id.content)));
            assertEquals("投屏中", notificationText(notification()));

            // Back on the main screen after another drop, the service reconnects by itself.
            drop(second);
            waitFor(() -> service.getConnectState() == 0);
            main.pause().resume();
            Socket third = receiver.accept();
            waitFor(() -> "投屏中".equals(text(record.get(), R.id.content)));
            third.close();
        }
    }

    private static void drop(Socket session) throws Exception {
        session.setSoLinger(true, 0);
        session.close();
    }

    @Test
    public void declinedCaptureStopsAndCloses() throws Exception {
        try (ServerSocket receiver = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            grantPermissions();
            MainActivity activity = startMain();
            scan(activity, "http://screencast.example/?ip=2130706433&port=" + receiver.getLocalPort());
            Socket session = receiver.accept();
            ActivityController<RecordActivity> record = openRecord(false);
            assertTrue(record.get().isFinishing());
            assertNull(service.client);
            InputStream in = session.getInputStream();
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void targetsAreTriedInTurnAndFailureIsReported() throws Exception {
        try (ServerSocket receiver = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            grantPermissions();
            MainActivity activity = startMain();
            // 127.0.0.2 refuses, 127.0.0.1 answers.
            scan(activity, "http://screencast.example/?ip=2130706434,2130706433&port=" + receiver.getLocalPort());
            receiver.accept().close();
            nextStarted(RecordActivity.class);

            scan(activity, "http://screencast.example/?ip=2130706433&port=none");
            waitFor(() -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));
        }
        int closed = freePort();
        MainActivity activity = main.get();
        ShadowToast.reset();
        scan(activity, "http://screencast.example/?ip=2130706433&port=" + closed);
        waitFor(() -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(service.getConnectState() == 1 && service.client == null);
    }
}
