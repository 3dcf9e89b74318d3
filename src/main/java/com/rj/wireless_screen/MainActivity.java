/*
 * Main screen of a screen-casting client: it finds a receiver and hands its address to the bound
 * RecordService to connect. A receiver comes from a scanned QR code or from devices found by a UDP
 * broadcast repeated every three seconds. A QR code may also carry a Wi-Fi ssid and password. When
 * the service asks for a network switch, the phone joins that network, and once it connects
 * connectHandler retries the connection with the stored addresses. The service is started and
 * bound in onCreate. Polling runs between onResume and onPause. The Wi-Fi receiver is registered
 * only after permission request 123 succeeds.
 */
package com.rj.wireless_screen;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.hugo.android.scanner.CaptureActivity;

import com.rj.wireless_screen.model.DeviceInfo;
import com.rj.wireless_screen.net.DeviceDiscovery;
import com.rj.wireless_screen.dialog.ProgressDialog;
import com.rj.wireless_screen.fragment.EquipmentPageFragment;
import com.rj.wireless_screen.util.LogUtil;
import com.rj.wireless_screen.util.UpdateHelper;
import com.rj.wireless_screen.wifitools.WifiBroadcaseReceiver;
import com.rj.wireless_screen.wifitools.WifiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

public class MainActivity extends AppCompatActivity {
    private View photoButton;
    private ImageView settingIcon;
    /**
     * Dotted addresses handed to RecordService.setServer; null until a QR code or a device
     * selection fills it, and reset to null when a QR code holds a non-numeric part.
     */
    private String[] ips;
    /**
     * Raw "port" query value from the QR code; null when the code has no such parameter.
     */
    private String port;
    private WifiHelper wifiHelper;
    private DeviceDiscovery deviceDiscovery;
    private EquipmentPageFragment equipmentFragment;
    private View noEquipmentView;
    /**
     * Payload broadcast on every poll, sent as the bytes of getBytes() with the platform default
     * charset.
     */
    private String requestJson = "{\"id\": 121,\"request\":1,\"protocol_ver\": 0}";
    private View fragmentContainer;
    /**
     * Both timer fields are set in startPolling and nulled in stopPolling, so null means no
     * polling is running.
     */
    private Timer pollTimer;
    private TimerTask pollTask;
    private ProgressDialog loadingDialog;
    /**
     * Network named in the last QR code; reset to "" once a switch finishes, fails or is not
     * needed, so later connections no longer match it in onWifiConnected.
     */
    private String ssid;
    private String lastIp;
    private String password;
    /**
     * Null until onServiceConnected runs; most uses check for null first.
     */
    private RecordService recordService;
    /**
     * Set just before the receiver is registered, so unregisterWifiReceiver skips a receiver that
     * was never registered, which unregisterReceiver would reject with an exception.
     */
    private boolean wifiRegistered;
    /**
     * Last device list reported, kept only to detect changes between polls.
     */
    private List<DeviceInfo> devices = new ArrayList<>();
    /**
     * Passed to RecordService with every connect: onReset drops the pending network credentials,
     * and onSwitchRequested tries to join the QR-code network.
     */
    public interface SwitchCallback {
        void onReset();

        void onSwitchRequested();
    }

    /**
     * Holds the result of bindService, so onDestroy unbinds only a binding that succeeded.
     */
    private boolean serviceBound = false;
    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    /**
     * Nulling the receiver afterwards makes any later call return at the guard instead of
     * unregistering twice.
     */
    private void unregisterWifiReceiver() {
        if (!wifiRegistered || wifiReceiver == null) return;
        unregisterReceiver(wifiReceiver);
        wifiReceiver = null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started before binding, so the service keeps running after this activity unbinds in
        // onDestroy.
        startService(new Intent(this,RecordService.class));

        //非任务栈根部且由桌面图标启动时，直接结束当前实例
        if (!isTaskRoot()){
            Intent intent = getIntent();
            String action = intent.getAction();
            if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        // Layout and binding come after the root check, so a duplicate instance finished above
        // never binds the service.
        setContentView(R.layout.activity_main);
        serviceBound = bindService(new Intent(this, RecordService.class), serviceConnection, BIND_AUTO_CREATE);

        // Stays empty if the package lookup fails, and is still passed to the update check.
        String versionName = "";
        try {
            versionName = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            UpdateHelper.checkUpdate(MainActivity.this, versionName,handler,true,1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        photoButton = findViewById(R.id.photo);
        settingIcon = findViewById(R.id.setting_icon);
        noEquipmentView = findViewById(R.id.no_equipment_container);
        fragmentContainer = findViewById(R.id.fragment_container);
        deviceDiscovery = new DeviceDiscovery(this);

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 121 ties this request to getErweima on success and showTip on
                // refusal.
                PermissionGen.with(MainActivity.this)
                        .addRequestCode(121)
                        .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA)
                        .request();
            }
        });

        settingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this,SettingActivity.class);
                startActivity(intent);
            }
        });
        wifiHelper = new WifiHelper(this);
        // Request code 123 ties to getWifi and showTip1; without this grant the Wi-Fi receiver is
        // never registered.
        PermissionGen.with(this).addRequestCode(123).permissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE).request();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the activity and then the whole process via System.exit(0).
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            System.exit(0);
            if (recordService != null){
                recordService.onDestroy();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recording resumes only when the service is bound and already has a recorder.
        if (recordService != null && recordService.recorder != null) {
            recordService.resume();
            recordService.recorder.resume();
        }
        startPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Discovery stops listening and closes its socket before the timer stops; each later poll
        // calls startSocket again.
        if (deviceDiscovery != null) {
            deviceDiscovery.stopListening();
            deviceDiscovery.closeSocket();
        }
        stopPolling();
    }

    @Override
    protected void onDestroy() {
        if (wifiReceiver != null) {
            unregisterWifiReceiver();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @PermissionSuccess(requestCode = 123)
    public void getWifi(){
        // The flag is set before registering, so onDestroy knows the receiver needs unregistering.
        wifiRegistered = true;
        registerWifiReceiver();
        if (wifiHelper.isWifiEnabled()) {
            wifiHelper.startScan();
        } else {
            // After openWifi the receiver's onWifiEnabled starts the scan, so both branches end in
            // a scan.
            wifiHelper.openWifi();
        }
    }
    @PermissionFail(requestCode = 123)
    public void showTip1() {
        showPermissionDialog();
    }

    @PermissionSuccess(requestCode = 121)
    public void getErweima(){
        openScanner();
    }

    @PermissionFail(requestCode = 121)
    public void showTip() {
        showPermissionDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PermissionGen dispatches the result to the annotated method whose requestCode matches.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the one openScanner uses; result code 10 is the case that carries the
        // decoded text under "key_url".
        switch (requestCode){
            case 10:
                switch (resultCode){
                    case  10:
                        String url = data.getStringExtra("key_url");
                        // Only URLs with this prefix are read, through the query parameters ip,
                        // port, ssid and pwd.
                        if (url.startsWith("http://screencast.example/")){
                            String ip = Uri.parse(url).getQueryParameter("ip");
                            String port = Uri.parse(url).getQueryParameter("port");
                            // ssid and password are stored even when ip is empty, so a later
                            // switch request can still use them.
                            ssid = Uri.parse(url).getQueryParameter("ssid");
                            password = Uri.parse(url).getQueryParameter("pwd");

                            if(TextUtils.isEmpty(ip)){
                                Toast.makeText(this,"PC端无可用网络",Toast.LENGTH_SHORT).show();
                            } else {
                                // Each comma-separated part must be a decimal number, else the
                                // code counts as a wrong one. A value made only of commas splits
                                // to an empty array, which the length check below reports.
                                String[] ipParts = ip.split(",");
                                this.port = port;
                                ips = new String[ipParts.length];
                                try {
                                    for (int i = 0; i < ipParts.length; i++) {
                                        // Each part is a 32-bit address as a decimal number, e.g.
                                        // "3232235777" becomes 192.168.1.1.
                                        ips[i] = longToIp(Long.valueOf(ipParts[i]));
                                    }
                                } catch (NumberFormatException e) {
                                    // The break leaves the inner switch, skipping the dialog and
                                    // connect; ips stays null, so connectHandler later shows the
                                    // no-network toast.
                                    ips = null;
                                    Toast.makeText(this,"请扫描正确的二维码",Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                // The dialog is shown even when the service is not yet bound;
                                // onServiceConnected connects with ips later.
                                showConnectingDialog();
                                if (recordService != null) {
                                    if (ips.length > 0) {
                                        recordService.setServer(ips, port);
                                        recordService.setSwitchCallback(switchCallback);
                                        recordService.connect(false);
                                    } else {
                                        Toast.makeText(this, "PC端无可用网络", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this,"请扫描正确的二维码",Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * The timer is a daemon, so it never keeps the process alive; the first poll runs at once,
     * then one every 3000 ms, each on a new thread.
     */
    public void startPolling(){
        pollTimer = new Timer(true);
        pollTask = new TimerTask() {
            @Override
            public void run() {
                requestDevices();
            }
        };
        pollTimer.schedule(pollTask, 0, 3000);
    }

    /**
     * purge drops the cancelled task from the queue, and nulling both fields makes repeated calls
     * return at the guard.
     */
    public void stopPolling(){
        if (pollTimer == null || pollTask == null) return;
        pollTask.cancel();
        pollTask = null;
        pollTimer.cancel();
        pollTimer.purge();
        pollTimer = null;
    }

    /**
     * Receives device lists from DeviceDiscovery; the same listener is given to the fragment,
     * which calls onDeviceSelected and requestPermissions.
     */
    private DeviceListener deviceListener = new DeviceListener() {
        @Override
        public void onDevicesUpdated(List<DeviceInfo> deviceInfoList) {
            // An empty list shows the placeholder and hides the fragment, and resets devices, so
            // the next non-empty list always rebuilds.
            if (deviceInfoList.size() == 0) {
                noEquipmentView.setVisibility(View.VISIBLE);
                fragmentContainer.setVisibility(View.GONE);
                devices = deviceInfoList;
            } else {
                boolean diff = false;
                // A different size, or no previous devices, always counts as a change.
                if (devices.size() != deviceInfoList.size() || devices.size() == 0) {
                    diff = true;
                } else {
                    for (int i = 0; i < devices.size(); i++) {
                        for (int j = 0; j < deviceInfoList.size(); j++) {
                            if (devices.get(i).ip.equals(deviceInfoList.get(j).ip)) {
                                if (!devices.get(i).sinkState.equals(deviceInfoList.get(j).sinkState) || !devices.get(i).computerName.equals(deviceInfoList.get(j).computerName)) {
                                    diff = true;
                                }
                                break;
                            } else if (j == deviceInfoList.size() - 1) {
                                diff = true;
                            }
                        }
                        if (diff) break;
                    }
                }
                // The stored list is replaced even without a change, so the next poll compares
                // against the latest data.
                devices = deviceInfoList;
                if (diff) {
                    // One fragment is created and reused; each change only gives it the new list
                    // before it is put back into the container.
                    if (equipmentFragment == null) {
                        equipmentFragment = new EquipmentPageFragment();
                    }
                    equipmentFragment.setEquipments(deviceInfoList);
                    equipmentFragment.setListener(deviceListener);
                    // commitAllowingStateLoss lets the replace go through even after the activity
                    // state has been saved.
                    if (!isDestroyed()) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, equipmentFragment).commitAllowingStateLoss();
                    }
                    fragmentContainer.setVisibility(View.VISIBLE);
                    noEquipmentView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onDeviceSelected(DeviceInfo deviceInfo) {
            // A chosen device replaces any QR-code addresses with its single ip and uses the
            // device's own port.
            ips = new String[1];
            ips[0] = deviceInfo.ip;
            recordService.setServer(ips, deviceInfo.port);
            recordService.setSwitchCallback(switchCallback);
            recordService.connect(false);
        }

        @Override
        public void requestPermissions() {
            // Same code 121 as the photo button, so a grant opens the scanner.
            PermissionGen.with(MainActivity.this)
                    .addRequestCode(121)
                    .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA)
                    .request();
        }
    };

    public interface DeviceListener {
        void onDevicesUpdated(List<DeviceInfo> deviceInfoList);

        void onDeviceSelected(DeviceInfo deviceInfo);

        void requestPermissions();
    }

    public static String longToIp(long ip) {
        return new StringBuilder().append((ip >>> 24)).append(".")
                .append((ip & 0x00FFFFFF) >>> 16).append(".")
                .append((ip & 0x0000FFFF) >>> 8).append(".")
                .append((ip & 0x000000FF)).toString();
    }

    public void openScanner(){
        // Request code 10 is the one onActivityResult checks.
        Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
        startActivityForResult(intent, 10);
    }

    //当权限被禁止时 显示提示对话框
    public void showPermissionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle("权限申请");
        alertDialog.setMessage("在设置-应用-星云镜像-权限 中开启相机、存储权限，才能正常使用拍照或图片选择功能");
        alertDialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's system details page; FLAG_ACTIVITY_NEW_TASK starts it in its
                // own task.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.create().show();
    }

    private SwitchCallback switchCallback = new SwitchCallback() {
        @Override
        public void onReset() {
            // Clearing the credentials keeps a later connection to that network from triggering a
            // reconnect in onWifiConnected.
            dismissDialog();
            ssid = "";
            password = "";
        }

        @Override
        public void onSwitchRequested() {
            dismissDialog();
            // With no pending ssid there is nothing to switch to, and only the dialog is closed.
            if (!TextUtils.isEmpty(ssid)) {
                if (!wifiHelper.isWifiEnabled()) {
                    wifiHelper.openWifi();
                }
                // Falls back to the helper's scan results when the receiver has delivered none
                // yet.
                if (scanResults == null || scanResults.size() == 0) {
                    scanResults.addAll(wifiHelper.getScanResults());
                }
                // Already on the target network, so only the credentials are cleared and no switch
                // happens.
                if (!ssid.equals(wifiHelper.getConnectedSsid())) {
                    showSwitchingDialog();
                    try {
                        if (!wifiHelper.connectWifi(ssid,password,scanResults)){
                            Toast.makeText(MainActivity.this,"切换失败，请重试",Toast.LENGTH_SHORT).show();
                            dismissDialog();
                            ssid = "";
                            password = "";
                        } else {
                            // Clearing the flag lets onWifiConnected react once to the new
                            // network. The thread gives the switch 10 seconds, then closes the
                            // dialog and clears the credentials, so later connections are ignored.
                            switchPending = false;
                            new Thread(){
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(10000);
                                        dismissDialog();
                                        ssid = "";
                                        password = "";
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    ssid = "";
                    password = "";
                }
            }
        }
    };

    /**
     * Passed to UpdateHelper.checkUpdate; its handleMessage only delegates to the base class.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Called lazily by both show methods, so one dialog instance is reused for the connecting and
     * switching messages.
     */
    protected ProgressDialog createLoadingDialog() {
        return ProgressDialog.create(this, true, null);
    }

    public void showConnectingDialog(){
        if (loadingDialog == null){
            loadingDialog = createLoadingDialog();
        }
        loadingDialog.setContent(true,"正在连接中...");
        loadingDialog.show();
    }

    public void showSwitchingDialog(){
        if (loadingDialog == null){
            loadingDialog = createLoadingDialog();
        }
        loadingDialog.setContent(true,"正在切换wifi中...");
        loadingDialog.show();
    }

    public void dismissDialog(){
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Filled by the receiver, cleared when Wi-Fi turns off, and given to connectWifi to find the
     * target network.
     */
    private List<ScanResult> scanResults = new ArrayList<>();


    /**
     * Created while the activity is constructed, so messages are handled on that thread's looper.
     */
    private Handler connectHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Sent by onWifiConnected after joining the QR-code network: the switching dialog
                // becomes a connecting dialog and the stored addresses are retried.
                case 1633:
                    dismissDialog();
                    showConnectingDialog();
                    if (recordService != null) {
                        // ips stays null after a code with ssid but no usable address.
                        if (ips != null && ips.length > 0) {
                            recordService.setServer(ips, port);
                            recordService.setSwitchCallback(switchCallback);
                            recordService.connect(false);
                        } else {
                            Toast.makeText(MainActivity.this, "PC端无可用网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * True from the first matching connection until the next successful connectWifi, so one switch
     * triggers at most one reconnect.
     */
    private boolean switchPending = false;
    private WifiBroadcaseReceiver wifiReceiver = new WifiBroadcaseReceiver() {
        //开或者关
        @Override
        public void onWifiEnabled() {
            // Starting a scan here gives the cache its results after Wi-Fi is turned on.
            wifiHelper.startScan();
        }

        @Override
        public void onWifiDisabled() {
            // Cached results are dropped, since they belong to a radio that is now off.
            lastIp = "";
            scanResults.clear();
        }
        //扫描结果
        @Override
        public void onScanResultsUpdated(List<ScanResult> results) {
            // The list is replaced, not appended, so it holds only the latest scan.
            scanResults.clear();
            scanResults.addAll(results);
        }
        //成功和断开Wifi连接
        @Override
        public void onWifiConnected(String info) {
            Log.e("xxxxx",info+"我他"+ssid);
            // Reacts only to the network named in the QR code, and only once per switch; the 500
            // ms sleep blocks the calling thread before the reconnect is posted.
            if (info.equals(ssid)&&!switchPending) {
                switchPending = true;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connectHandler.sendEmptyMessage(1633);
            }
        }

        @Override
        public void onWifiConnectionLost() {
            // A lost connection is only logged.
            LogUtil.log(MainActivity.this,"wifi连接断开");
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The cast holds only for a LocalBinder from RecordService in this process.
            RecordService.LocalBinder binder = (RecordService.LocalBinder) iBinder;
            recordService = binder.getService();
            // Connects now if a QR code was read before the service was bound; otherwise the
            // connection waits for a later scan or device selection.
            if (ips != null) {
                if (ips.length > 0) {
                    recordService.setServer(ips, port);
                    recordService.setSwitchCallback(switchCallback);
                    recordService.connect(false);
                } else {
                    Toast.makeText(MainActivity.this, "PC端无可用网络", Toast.LENGTH_SHORT).show();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Each poll spawns its own thread. If startSocket returns false, nothing is sent and the next
     * poll tries again.
     */
    public void requestDevices() {
        new Thread() {
            @Override
            public void run() {
                if (deviceDiscovery.startSocket(10066, 10024)) {
                    // The listener is attached before broadcasting, so devices reported while
                    // receiving reach deviceListener.
                    deviceDiscovery.setListener(deviceListener);
                    deviceDiscovery.broadcast(requestJson.getBytes());
                    byte[] data = new byte[256];
                    deviceDiscovery.receiveDevices(data);
                }
            }
        }.start();
    }
}
