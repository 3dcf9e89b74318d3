/*
 * Binds to RecordService and, on a fresh start, asks the system for screen-capture consent under
 * request code 121. Once the service is bound, the answer either starts recording at a fixed 1920
 * by 1080 with the display density, or, when refused, shuts the service's client and finishes. The
 * service reports back through ProjectionCallback to update the status views, ask for consent
 * again or close the screen. A flag written to saved state marks a system restore, so the
 * recreated instance reattaches to the running service instead of asking again.
 */
package com.rj.wireless_screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class RecordActivity extends Activity implements View.OnClickListener {

    private MediaProjectionManager mediaProjectionManager;
    private RecordService recordService;
    private TextView actionButton;
    private ImageView statusIcon;
    private ImageView arrowIcon;
    private TextView statusText;
    /**
     * True only when this instance was rebuilt from a bundle written by onSaveInstanceState. It
     * suppresses the consent prompt and makes onServiceConnected reattach the callback.
     */
    private boolean destroyedBySystem = false;
    /**
     * Holds the return value of bindService so that onDestroy unbinds only after a bind that
     * succeeded.
     */
    private boolean serviceBound = false;
    /**
     * Decides what the button does in onClick. It is set after a successful start and by the
     * callback's onStateChanged.
     */
    private boolean projecting = false;
    /**
     * A consent answer that arrived while recordService was still null. Null means nothing is
     * pending; pendingData holds the matching intent.
     */
    private Integer pendingResultCode;
    private Intent pendingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        if (savedInstanceState != null && savedInstanceState.containsKey("destroy_by_system")) {
            destroyedBySystem = savedInstanceState.getBoolean("destroy_by_system", false);
        }

        Intent intent = new Intent(this, RecordService.class);
        // Binding is asynchronous, so recordService stays null until onServiceConnected runs.
        // BIND_AUTO_CREATE creates the service if it is not already running.
        serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        actionButton = findViewById(R.id.button);
        actionButton.setOnClickListener(this);

        statusIcon = findViewById(R.id.icon_ok);
        arrowIcon = findViewById(R.id.icon_arrow);
        statusText = findViewById(R.id.content);

        // The prompt's answer may reach a restored instance too, so the manager is always set.
        mediaProjectionManager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Only ask for screen capture permission on a fresh start, not after a system restore
        if (!destroyedBySystem) {
            Intent mIntent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(mIntent, 121);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Every bundle the system saves carries true here, while a fresh launch has no bundle and
        // keeps false.
        savedInstanceState.putBoolean("destroy_by_system", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both consent requests, from onCreate and from requestCapture, use code 121, so both
        // answers arrive here.
        if (requestCode == 121) {
            // An answer that arrives before the service is bound is handled once it is.
            if (recordService == null) {
                pendingResultCode = resultCode;
                pendingData = data;
                return;
            }
            // On a refusal, if the service holds a client, the stop is marked manual, recording
            // stops, and the client is closed and cleared before the activity finishes.
            if (resultCode != Activity.RESULT_OK) {
                if (recordService.client != null) {
                    recordService.setManualStop(true);
                    recordService.stopRecord();
                    recordService.client.close();
                    recordService.client = null;
                }
                finish();
                return;
            }

            MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);

            if (mediaProjection == null) {
                Log.e("@@", "media projection is null");
                return;
            }

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int density = dm.densityDpi;
            // The width and height are fixed and only the density comes from the default display.
            // Passing callback lets the service report state changes and ask for consent again.
            recordService.startRecord(1920, 1080, 2900000, density, mediaProjection, callback);
            projecting = true;
            updateStatusView(projecting);
            // Moves the whole task to the back while recording continues. The activity is not
            // finished.
            moveTaskToBack(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Only the positive button tears down the client and finishes. The negative button does
        // nothing beyond closing the dialog.
        new AlertDialog.Builder(this)
        .setTitle("确认断开连接吗？")
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (recordService.client != null) {
                    recordService.setManualStop(true);
                    recordService.stopRecord();
                    recordService.client.close();
                }
                finish();
            }
        })
        .setNegativeButton("返回", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
    }

    /**
     * Handed to the service through startRecord, and through setCallback after a restore.
     */
    private ProjectionCallback callback = new ProjectionCallback() {

        @Override
        public void onStateChanged(boolean state) {
            projecting = state;
            updateStatusView(projecting);
        }

        @Override
        public void requestCapture() {
            // Starts the same consent flow again with code 121, so the answer goes back through
            // onActivityResult.
            mediaProjectionManager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent mIntent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(mIntent, 121);
        }

        @Override
        public void onClose() {
            // Stops recording and drops the client reference, then finishes.
            if (recordService.client != null) {
                recordService.stopRecord();
                recordService.client = null;
            }
            finish();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            RecordService.LocalBinder binder = (RecordService.LocalBinder)service;
            recordService = binder.getService();
            // After a system restore, reattach to the running service and show its state
            if (destroyedBySystem) {
                recordService.setCallback(callback);
                if (recordService.getConnectState() == 1) {
                    projecting = true;
                    updateStatusView(true);
                } else {
                    projecting = false;
                    updateStatusView(false);
                }
            }
            // Replays an answer that came before binding, through the same path now that
            // recordService is set.
            if (pendingResultCode != null) {
                onActivityResult(121, pendingResultCode, pendingData);
                pendingResultCode = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onClick(View view) {
        // While projecting, the button ends the session and finishes. Otherwise it tries to
        // reconnect.
        if (projecting) {
            if (recordService != null && recordService.client != null) {
                recordService.setManualStop(true);
                recordService.stopRecord();
                recordService.client.close();
            }
            finish();
        } else {
            // With no service, or with targets that are null or empty, there is nothing to
            // reconnect to, so the activity just finishes.
            if (recordService == null || recordService.getTargets() == null || recordService.getTargets().length <= 0) {
                finish();
                return;
            }
            // Sets the reconnecting flag on the service before asking it to connect to target
            // index 0.
            recordService.setReconnecting(true);
            recordService.connect(0);
        }
    }

    /**
     * Implemented by callback. The service uses it to ask for a new consent prompt, to report
     * whether projection is running, and to close this screen.
     */
    public interface ProjectionCallback {
        public void requestCapture();
        public void onStateChanged(boolean state);
        public void onClose();
    }

    public void updateStatusView(boolean isProjecting) {
        // Both icons start hidden until the first status is known, so each update makes them
        // visible.
        statusIcon.setVisibility(View.VISIBLE);
        arrowIcon.setVisibility(View.VISIBLE);
        if (isProjecting) {
            statusIcon.setImageResource(R.drawable.ico_ok);
            statusText.setText("投屏中");
            actionButton.setText("结束投屏");
        } else {
            statusIcon.setImageResource(R.drawable.ico_break);
            statusText.setText("已断开");
            actionButton.setText("重新连接");
        }
    }

    @Override
    protected void onDestroy() {
        // Calling unbindService for a connection that was never bound throws
        // IllegalArgumentException.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }
}
