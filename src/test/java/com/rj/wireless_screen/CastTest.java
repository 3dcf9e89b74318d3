/*
 * Runs casts end to end under Robolectric: a session starts either by tapping the one listed
 * receiver or by scanning a code with ip and port. openRecord then grants or refuses capture, and
 * the tests check the record screen, the service's connect state, the notification and the bytes
 * the receiver gets. Receivers are either the CastReceiver process, whose printed lines mark when
 * a session starts and ends, or a loopback ServerSocket that the test accepts itself so it can
 * read the session and drop it.
 */
package com.rj.wireless_screen;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaCodec;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CastTest extends AppTest {

    /**
     * Returns once the receiver process has printed "session from", that is, once it has accepted
     * the app's TCP session; it needs exactly one listed device.
     */
    private MainActivity castFromList(Process receiver) throws Exception {
        grantPermissions();
        MainActivity activity = startMain();
        waitFor(() -> shownDevices(activity).size() == 1);
        tapRow(activity, 0);
        waitForLine(receiver, "session from");
        return activity;
    }

    /**
     * Does not wait for a connection: callers accept on their own ServerSocket and put its port in
     * the query.
     */
    private MainActivity castFromCode(String query) throws Exception {
        grantPermissions();
        MainActivity activity = startMain();
        scan(activity, "http://screencast.example/?" + query);
        return activity;
    }

    /**
     * The tests compare received bytes with this array and read CONFIG.length, which is 8, bytes
     * from a session.
     */
    private static final byte[] CONFIG = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f};

    /** Codec config, as the encoder makes it from the virtual display's first frame. */
    private void encode(byte[] config) throws Exception {
        // Reads ScreenRecorder's private encoder field by reflection, so renaming that field
        // breaks these tests; every caller has granted capture before calling this.
        Field field = ScreenRecorder.class.getDeclaredField("encoder");
        field.setAccessible(true);
        MediaCodec encoder = (MediaCodec) field.get(service.recorder);
        int input = encoder.dequeueInputBuffer(1000000);
        encoder.getInputBuffer(input).put(config);
        // The config flag marks the buffer as codec configuration; afterDropTheCastReconnects
        // expects these bytes again at the start of each new session.
        encoder.queueInputBuffer(input, 0, config.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
    }

    private static String notificationText(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void tapOnListedReceiverCastsUntilEnded() throws Exception {
        File stream = tempFile(".h264");
        Process receiver = stub("CastReceiver", "Office PC", String.valueOf(freePort()), stream.getPath());
        MainActivity activity = castFromList(receiver);
        // A second tap within 1.2 s is refused.
        tapRow(activity, 0);
        assertEquals("操作过于频繁,请稍等一会儿重试", ShadowToast.getTextOfLatestToast());

        // With capture granted, the screen, service state 1 and the notification must all show the
        // casting text.
        ActivityController<RecordActivity> record = openRecord(true);
        assertEquals("投屏中", text(record.get(), R.id.content));
        assertEquals("结束投屏", text(record.get(), R.id.button));
        assertEquals(1, service.getConnectState());
        assertEquals("投屏中", notificationText(notification()));

        encode(CONFIG);
        // A length of exactly 8 and equal content mean the app sent the config with nothing added
        // around it.
        waitFor(() -> stream.length() == CONFIG.length);
        assertArrayEquals(CONFIG, Files.readAllBytes(stream.toPath()));

        // After a system restore the screen reattaches without a new capture prompt.
        record.recreate();
        idle();
        assertEquals("投屏中", text(record.get(), R.id.content));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Opened from the notification while casting, the screen leaves the notification posted,
        // unlike after a drop.
        notification().contentIntent.send();
        nextStarted(RecordActivity.class);
        assertTrue(notification() != null);

        record.get().findViewById(R.id.button).performClick();
        assertTrue(record.get().isFinishing());
        assertNull(notification());
        // The receiver prints this line only after its read loop sees the app close the
        // connection.
        waitForLine(receiver, "session ended");
        waitFor(() -> projectionStopped);
    }

    @Test
    public void receiverEndingTheSessionClosesTheScreen() throws Exception {
        Process receiver = receiver("Office PC", freePort());
        castFromList(receiver);
        ActivityController<RecordActivity> record = openRecord(true);

        // On "stop" the receiver shuts down its output, so the app reads end of stream on a
        // session it did not end itself, and that must close the screen.
        receiver.getOutputStream().write("stop\n".getBytes());
        receiver.getOutputStream().flush();
        waitFor(() -> record.get().isFinishing());
        assertNull(service.client);
        assertNull(notification());
    }

    @Test
    public void afterDropTheCastReconnects() throws Exception {
        try (ServerSocket receiver = loopbackServer(0)) {
            castFromCode("ip=2130706433&port=" + receiver.getLocalPort());
            Socket first = accept(receiver);
            ActivityController<RecordActivity> record = openRecord(true);
            encode(CONFIG);
            first.getInputStream().readNBytes(CONFIG.length);
            // A reset must count as a lost session, shown as disconnected with a reconnect button,
            // and not as the receiver's stop, which closes the screen.
            drop(first);
            waitFor(() -> "已断开".equals(text(record.get(), R.id.content)));
            assertEquals("重新连接", text(record.get(), R.id.button));
            assertEquals("已断开", notificationText(notification()));

            // The notification brings the screen back and goes away.
            notification().contentIntent.send();
            nextStarted(RecordActivity.class);
            assertNull(notification());

            record.get().findViewById(R.id.button).performClick();
            Socket second = accept(receiver);
            waitFor(() -> "投屏中".equals(text(record.get(), R.id.content)));
            // The new session starts with the codec config, so that the receiver can decode.
            assertArrayEquals(CONFIG, second.getInputStream().readNBytes(CONFIG.length));
            assertEquals("投屏中", notificationText(notification()));

            // Back on the main screen after another drop, the service reconnects by itself.
            drop(second);
            waitFor(() -> service.getConnectState() == 0);
            main.pause().resume();
            Socket third = accept(receiver);
            waitFor(() -> "投屏中".equals(text(record.get(), R.id.content)));
            third.close();
        }
    }

    /**
     * Linger on with a timeout of 0 makes close abortive, so the peer gets a TCP reset instead of
     * end of stream.
     */
    private static void drop(Socket session) throws Exception {
        session.setSoLinger(true, 0);
        session.close();
    }

    @Test
    public void declinedCaptureStopsAndCloses() throws Exception {
        try (ServerSocket receiver = loopbackServer(0)) {
            castFromCode("ip=2130706433&port=" + receiver.getLocalPort());
            Socket session = accept(receiver);
            // Refused capture must finish the screen, clear the client and close the session
            // cleanly, which the receiver sees as read() returning -1.
            ActivityController<RecordActivity> record = openRecord(false);
            assertTrue(record.get().isFinishing());
            assertNull(service.client);
            InputStream in = session.getInputStream();
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void captureGrantedToARestoredScreenStartsTheCast() throws Exception {
        try (ServerSocket receiver = loopbackServer(0)) {
            castFromCode("ip=2130706433&port=" + receiver.getLocalPort());
            Socket session = accept(receiver);
            Intent opened = nextStarted(RecordActivity.class);
            Bundle saved = new Bundle();
            // Running setup, save and destroy imitates the system discarding the screen while the
            // capture prompt is open; reusing the intent gives the rebuilt screen the same extras.
            Robolectric.buildActivity(RecordActivity.class, opened).setup().saveInstanceState(saved).pause().stop().destroy();
            // Rebuilt while the prompt is open, the screen gets the answer before the service is bound.
            RecordActivity restored = Robolectric.buildActivity(RecordActivity.class, opened).create(saved).get();
            // Only create(saved) has run on this instance when the result for request 121 arrives.
            restored.onActivityResult(121, Activity.RESULT_OK, projection());
            idle();
            assertEquals("投屏中", text(restored, R.id.content));
            assertEquals(1, service.getConnectState());
            session.close();
        }
    }

    @Test
    public void targetsAreTriedInTurnAndFailureIsReported() throws Exception {
        try (ServerSocket receiver = loopbackServer(0)) {
            // 127.0.0.2 refuses, 127.0.0.1 answers.
            MainActivity activity = castFromCode("ip=2130706434,2130706433&port=" + receiver.getLocalPort());
            accept(receiver).close();
            nextStarted(RecordActivity.class);

            // With port=none no session can form, so the failure toast must appear.
            scan(activity, "http://screencast.example/?ip=2130706433&port=none");
            waitFor(() -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
