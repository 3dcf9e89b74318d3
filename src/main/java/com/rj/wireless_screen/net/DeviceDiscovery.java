/*
 * Finds devices on the local network over UDP. startSocket opens a broadcast socket and resets
 * state; broadcast resends one packet on a background thread; receiveDevices blocks its caller
 * reading replies on the same socket into DeviceInfo entries keyed by sender IP. After the fifth
 * send and a pause, the sender posts message 110, and the handler clears both loop flags, gives
 * the listener a copy of the list and closes the socket. startSocket has to come first, as the
 * other two use its socket, port and lists.
 */
package com.rj.wireless_screen.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rj.wireless_screen.MainActivity;
import com.rj.wireless_screen.model.DeviceInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDiscovery {

    private Context context;
    private int port = 0;
    private DatagramSocket socket;
    /**
     * Sender IPs seen this round; a repeat reply updates that device's entry instead of adding
     * another.
     */
    private ArrayList<String> foundAddresses;
    private ArrayList<DeviceInfo> devices;
    /**
     * Loop flags for receiveDevices and the sender thread; stopListening and message 110 clear
     * them, startSocket sets them again.
     */
    private boolean listening = true;
    private boolean sending = true;
    private MainActivity.DeviceListener listener;

    public DeviceDiscovery(Context context){
        this.context = context;
    }


    public void setListener(MainActivity.DeviceListener deviceListener){
        listener = deviceListener;
    }

    public void stopListening(){
        listening = false;
        sending = false;
    }

    /**
     * Sleeps 300 ms, then resets state and opens a socket on a system-chosen local port with
     * broadcast on; false means the socket could not be created. The port argument is where
     * broadcast sends, not the local port.
     */
    public boolean startSocket(final int period, int port){

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        sending = true;
        listening = true;
        foundAddresses = new ArrayList<>();
        devices = new ArrayList<>();
        this.port = port;
        boolean result = true;

        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setReuseAddress(true);

        } catch (SocketException e) {
            e.printStackTrace();
            result = false;
        }


        return result;
    }


    public boolean closeSocket() {
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
        return true;
    }


    /**
     * The same packet is resent every 200 ms on a new thread until sending is cleared.
     */
    public void broadcast(final byte[] data) {

        new Thread() {
            @Override
            public void run() {
                InetAddress broadcastAddress = null;

                try {
                    broadcastAddress = getBroadcastAddress(context);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                DatagramPacket packet = new DatagramPacket(data, data.length);
                packet.setAddress(broadcastAddress);
                packet.setPort(port);

                // Sums the 200 ms sleeps: it equals 1000 only once, after the fifth send, and
                // keeps growing, so the report fires a single time.
                int time = 0;

                while(sending){

                    time += 200;

                    try {
                        socket.send(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // after about one second, report the devices found so far and stop
                    if(time == 1000){

                        try {
                            // Puts the report at about 1.7 s after the first send, while
                            // receiveDevices keeps collecting replies.
                            Thread.sleep(700);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        Message msg = new Message();
                        msg.what = 110;
                        handler.sendMessage(msg);
                    }

                    Log.e("xxxx","我在执行中");
                }
            }
        }.start();
    }

    /**
     * Built with no Looper argument, so messages run on the Looper of the thread that created this
     * object; clearing sending there ends the sender loop at its next check.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){

                case 110:
                    listening = false;
                    sending = false;
                    // Passes a copy, as the receiving thread may still be adding to the list.
                    listener.onDevicesUpdated(new ArrayList<>(devices));
                    closeSocket();
                    break;
            }
        }
    };


    /**
     * Blocks its caller until listening is cleared; any IOException, including the one from the
     * socket being closed, is printed and the flag checked again.
     */
    public void receiveDevices(byte[] buffer) {

        foundAddresses.clear();
        while (listening) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            try {
                socket.receive(packet);

                if(!foundAddresses.contains(packet.getAddress().getHostAddress())){
                    foundAddresses.add(packet.getAddress().getHostAddress());

                    DeviceInfo device = new DeviceInfo();
                    device.ip = packet.getAddress().getHostAddress();

                    // getData is the whole buffer, so text after this packet's bytes, including
                    // leftovers from an earlier longer packet, follows the JSON; keeping the piece
                    // before the first } and adding } back leaves just a flat object such as
                    // {"sink_name":"A","sink_port":"5000","sink_state":"0"}.
                    String jsonStr = new String(packet.getData());

                    String[] jsonSplit = jsonStr.split("\\}");

                    String computerName = "";
                    String port = "";
                    String sinkState = "";

                    // Missing keys or bad text stop parsing at that point, and fields not yet read
                    // stay empty strings.
                    try {
                        JSONObject jsonObject = new JSONObject(jsonSplit[0]+"}");
                        computerName = jsonObject.getString("sink_name");
                        port = jsonObject.getString("sink_port");
                        sinkState = jsonObject.getString("sink_state");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    device.computerName = computerName;
                    device.port = port;
                    device.sinkState = sinkState;

                    devices.add(device);
                }else {

                    // A repeat sender refreshes its entry in place with the same parsing, so each
                    // device ends with its latest reported state.
                    for (int i = 0;i<devices.size();i++){
                        if(packet.getAddress().getHostAddress().equals(devices.get(i).ip)){
                            String jsonStr = new String(packet.getData());
                            String[] jsonSplit = jsonStr.split("\\}");

                            String computerName = "";
                            String port = "";
                            String sinkState = "";

                            try {
                                JSONObject jsonObject = new JSONObject(jsonSplit[0]+"}");
                                computerName = jsonObject.getString("sink_name");
                                port = jsonObject.getString("sink_port");
                                sinkState = jsonObject.getString("sink_state");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            devices.get(i).computerName = computerName;
                            devices.get(i).port = port;
                            devices.get(i).sinkState = sinkState;

                            Log.e("xxx",devices.get(i).sinkState + "哈哈明");
                        }
                    }
                }

                Log.e("xxxxxx","Handling client at " +packet.getAddress().getHostAddress() + " on port " + packet.getPort());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * With the hotspot on, a fixed address is returned; otherwise it comes from the Wi-Fi DHCP
     * data, or is the limited broadcast address when there is none.
     */
    public static InetAddress getBroadcastAddress(Context mContext) throws UnknownHostException {
        InetAddress address;
        if(isHotspotEnabled(mContext)) {
            address = InetAddress.getByName("192.168.43.255");
        } else {
            WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifi.getDhcpInfo();
            if(dhcp == null) {
                address = InetAddress.getByName("255.255.255.255");
            }else {
                // subnet broadcast address, bytes in little-endian order
                int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
                byte[] quads = new byte[4];
                for (int k = 0; k < 4; k++)
                    quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
                address = InetAddress.getByAddress(quads);
            }
        }

        return address;
    }

    // isWifiApEnabled is a hidden API, so it is called through reflection
    protected static Boolean isHotspotEnabled(Context mContext) {
        // Any reflection failure, such as the method being absent from this WifiManager, is
        // printed and reported as hotspot off.
        try {
            WifiManager mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            final Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(mWifiManager);
        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
        } catch (final IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

}
