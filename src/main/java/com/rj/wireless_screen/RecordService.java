/*
 * Bound service that owns the cast session. setServer stores the candidate receiver addresses, and
 * connect tries them on a worker thread and posts the outcome to the main handler. The outcome
 * either opens RecordActivity or, on a reconnect, hands the new client to the running recorder.
 * startRecord creates the ScreenRecorder and goes foreground with notification 4. CastClient drop
 * and end events reset connectState, swap the notification and tell the RecordActivity callback,
 * but only for the current client when the user has not stopped. setServer and setSwitchCallback
 * must come before connect, since the worker reads targets and port and the failure path calls
 * switchCallback without a check.
 */
package com.rj.wireless_screen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.rj.wireless_screen.net.CastClient;

import java.io.IOException;

/**
 * Holds the connection to the receiver and the recorder, so casting goes on while the screens
 * come and go. Every callback runs on the main thread.
 */
public class RecordService extends Service {

    public CastClient client;
    public ScreenRecorder recorder;
    private String[] targets;
    private String port;
    private MainActivity.SwitchCallback switchCallback;
    private RecordActivity.ProjectionCallback callback;
    /**
     * Chooses what onConnected does: false opens RecordActivity for a first session, true reuses
     * the recorder or asks the callback for a fresh capture.
     */
    private boolean reconnecting = false;
    /**
     * While true, drop and end events are ignored and resume does not reconnect. A successful
     * connect clears it.
     */
    private boolean manualStop = false;
    /**
     * 1 while a receiver is connected, else 0.
     */
    private int connectState = 0;
    /**
     * Worker-thread results and socket events are posted here, so every field above changes only
     * on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("record", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setServer(String[] ips, String port) {
        this.targets = ips;
        this.port = port;
    }

    public String[] getTargets() {
        return targets;
    }

    public void setSwitchCallback(MainActivity.SwitchCallback switchCallback) {
        this.switchCallback = switchCallback;
    }

    public void setCallback(RecordActivity.ProjectionCallback callback) {
        this.callback = callback;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public void setManualStop(boolean manualStop) {
        this.manualStop = manualStop;
    }

    public int getConnectState() {
        return connectState;
    }

    /**
     * For example, connect(true) after a drop tries every target again, starting from the first.
     */
    public void connect(boolean reconnecting) {
        setReconnecting(reconnecting);
        connect(0);
    }

    /**
     * Tries the targets from index i on, 3 s each, and takes the first that answers.
     */
    public void connect(final int i) {
        // Socket connects block, so they run off the main thread. The loop returns at the first
        // success, so later targets are never tried.
        new Thread() {
            @Override
            public void run() {
                for (int n = i; n < targets.length; n++) {
                    try {
                        // The port is parsed on each attempt, so a non-numeric port fails every
                        // target with NumberFormatException and ends in the failure path below.
                        final CastClient connected = new CastClient(targets[n], Integer.parseInt(port), 3000, castListener);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onConnected(connected);
                            }
                        });
                        return;
                    } catch (IOException | NumberFormatException e) {
                        Log.e("RecordService", "connect " + targets[n] + ":" + port + " failed", e);
                    }
                }
                // Reached only when every target from i on failed, including when there are none
                // left to try.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectState = 0;
                        Toast.makeText(RecordService.this, "连接失败", Toast.LENGTH_SHORT).show();
                        switchCallback.onSwitchRequested();
                    }
                });
            }
        }.start();
    }

    private void onConnected(CastClient connected) {
        client = connected;
        connectState = 1;
        manualStop = false;
        switchCallback.onReset();
        // In a first session RecordActivity is opened with FLAG_ACTIVITY_NEW_TASK, which a start
        // from a service requires. A reconnect with a live recorder swaps the client in, requests
        // a key frame and restores the casting notification. A reconnect without a recorder asks
        // the callback to start capture again, so callback must be set on that path.
        if (!reconnecting) {
            Intent intent = new Intent(this, RecordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (recorder != null) {
            recorder.setClient(client);
            recorder.resume();
            startForeground(4, buildNotification(true));
            callback.onStateChanged(true);
        } else {
            callback.requestCapture();
        }
    }

    /**
     * These run on the client's reader thread or on a sending thread, so each event is posted to
     * the main handler before it touches state.
     */
    private CastClient.Listener castListener = new CastClient.Listener() {
        @Override
        public void onDrop(final CastClient dropped) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The client stays in place: the screens test it on their stop paths.
                    if (manualStop || dropped != client) return;
                    connectState = 0;
                    // The same id 4 makes the disconnected notification replace the casting one
                    // while the service stays in the foreground.
                    startForeground(4, buildNotification(false));
                    if (callback != null) {
                        callback.onStateChanged(false);
                    }
                }
            });
        }

        @Override
        public void onEnd(final CastClient ended) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike a drop, the notification is left unchanged here, and closing is
                    // handed to the callback.
                    if (manualStop || ended != client) return;
                    connectState = 0;
                    if (callback != null) {
                        callback.onClose();
                    }
                }
            });
        }
    };

    /**
     * A previous recorder is quit first, so its drain thread stops and releases its own encoder,
     * display and projection.
     */
    public void startRecord(int width, int height, int bitrate, int dpi, MediaProjection projection, RecordActivity.ProjectionCallback callback) {
        this.callback = callback;
        if (recorder != null) {
            recorder.quit();
        }
        // The recorder gets the current client, which is null after a drop. Frames are then
        // discarded until setClient supplies one.
        recorder = new ScreenRecorder(width, height, bitrate, dpi, projection, client);
        try {
            recorder.startRecord();
        } catch (IOException e) {
            Log.e("RecordService", "encoder not available", e);
        }
        startForeground(4, buildNotification(true));
    }

    /**
     * connectState drops to 0, but the client stays open here. onDestroy is what closes it.
     */
    public void stopRecord() {
        if (recorder != null) {
            recorder.quit();
            recorder = null;
        }
        connectState = 0;
        // Passing true also removes notification 4.
        stopForeground(true);
    }

    /**
     * After a drop that the user did not ask for, the last targets are tried again.
     */
    public void resume() {
        // For example, after an unrequested drop (state 0, manualStop false) resume reconnects.
        // After a user stop or while connected it does nothing.
        if (connectState == 0 && !manualStop) {
            connect(true);
        }
    }

    /**
     * A tap brings RecordActivity back. After a drop it also removes the notification.
     */
    private Notification buildNotification(boolean casting) {
        Intent intent = new Intent(this, NotificationClickReceiver.class);
        // The action string tells NotificationClickReceiver which of the two notifications was
        // tapped.
        intent.setAction(casting ? "entry_type" : "finish_type");
        // Request code 0 with FLAG_UPDATE_CURRENT means both states share one PendingIntent, and
        // its intent is overwritten with the latest action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, "record")
                .setSmallIcon(casting ? R.drawable.ico_ok : R.drawable.ico_break)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(casting ? "投屏中" : "已断开")
                .setContentIntent(pendingIntent)
                .build();
    }

    @Override
    public void onDestroy() {
        // Stopping the recorder first ends frame sends before the client's socket is closed.
        stopRecord();
        if (client != null) {
            client.close();
        }
        super.onDestroy();
    }
}
