/*
 * Keeps one GATT link to a scale and walks it through its setup: connect posts a time-out on the
 * main-looper handler and calls connectGatt. The callback then goes from connected to
 * discoverServices, from there to enabling notifications by writing the descriptor, and from that
 * write to device ready. Incoming notifications go whole to the Listener as frames. close is the
 * one teardown for every path: it cancels the time-out, drops the characteristic and the gatt, and
 * tells the Listener.
 */
package com.dravanex.qnble.blemanage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.UUID;

/**
 * One GATT link to a scale: connects to its address, finds the scale's service, turns on its
 * notifications and writes commands. What happens goes out with LocalBroadcastManager: connection
 * state 2 connecting, 1 connected, 3 disconnecting, 0 disconnected; services discovered; device
 * ready once notifications are on; an error with its code and a message; a connect time-out when
 * the link is not up within {@link #CONNECT_TIMEOUT} ms.
 */
public class BleConnection {
    private static final String TAG = "BleConnection";

    /**
     * Receivers register for these actions with LocalBroadcastManager; EXTRA_CONNECTION_STATE
     * carries the ints of sendState, which also include the scale states that ScaleDecoder
     * forwards.
     */
    public static final String ACTION_CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    public static final String EXTRA_CONNECTION_STATE = "com.dravanex.ble.EXTRA_CONNECTION_STATE";
    public static final String ACTION_SERVICES_DISCOVERED = "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED";
    public static final String ACTION_ERROR = "com.dravanex.ble.BROADCAST_ERROR";
    public static final String EXTRA_ERROR_CODE = "com.dravanex.ble.EXTRA_ERROR_CODE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dravanex.ble.EXTRA_ERROR_MESSAGE";
    public static final String ACTION_DEVICE_READY = "com.dravanex.ble.DEVICE_READY";
    public static final String ACTION_CONNECT_OUTTIME = "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME";

    /**
     * The scale's service, with its notify and write characteristics; 00002902 is the standard
     * Client Characteristic Configuration descriptor, which is written to turn notifications on.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Counted from connect until STATE_CONNECTED arrives; service discovery and notification setup
     * are not covered by it.
     */
    public static final long CONNECT_TIMEOUT = 10000;

    /**
     * Gets the scale's frames, and hears when the link is closed.
     */
    public interface Listener {
        void onFrame(byte[] frame);

        void onClosed();
    }

    private final Context context;
    private final String mac;
    /**
     * On the main looper, so the time-out runs on the main thread whichever thread called connect.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    /**
     * Null before connect and after close; writeCharacteristic is set only by service discovery,
     * and connected is true only from STATE_CONNECTED until close.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean connected;

    /**
     * Broadcasts the time-out, then closes, which also calls onClosed; no state 0 is broadcast on
     * this path.
     */
    private final Runnable timeoutAction = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "连接超时:" + mac);
            send(new Intent(ACTION_CONNECT_OUTTIME));
            close();
        }
    };

    public BleConnection(Context context, String mac) {
        this.context = context;
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * State 2 goes out first and the timer is posted before connectGatt, so a connect that never
     * answers still ends in the time-out; autoConnect is false, a direct connect.
     */
    public void connect() {
        sendState(2);
        handler.postDelayed(timeoutAction, CONNECT_TIMEOUT);
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).connectGatt(context, false, gattCallback);
    }

    /**
     * With the link up, the final state 0 comes later from the STATE_DISCONNECTED callback;
     * otherwise close runs at once and state 0 is sent here, so a caller always sees 3 then 0.
     */
    public void disconnect() {
        sendState(3);
        if (gatt != null && connected) {
            gatt.disconnect();
        } else {
            close();
            sendState(0);
        }
    }

    /**
     * Writes one frame to the scale; false where the link is not ready.
     */
    public boolean write(byte[] frame) {
        // False before services are found and after close; true only means
        // gatt.writeCharacteristic accepted the write.
        if (gatt == null || writeCharacteristic == null) {
            return false;
        }
        writeCharacteristic.setValue(frame);
        return gatt.writeCharacteristic(writeCharacteristic);
    }

    public void sendState(int state) {
        Intent intent = new Intent(ACTION_CONNECTION_STATE);
        intent.putExtra(EXTRA_CONNECTION_STATE, state);
        send(intent);
    }

    private void sendError(int code, String message) {
        QNLogUtils.logAndWrite(TAG, "error " + code + ":" + message);
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_CODE, code);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Calls onClosed on every call, even when the link was already closed.
     */
    private void close() {
        handler.removeCallbacks(timeoutAction);
        connected = false;
        writeCharacteristic = null;
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        if (listener != null) {
            listener.onClosed();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Any status other than success is broadcast as an error carrying that status as its
            // code, then the link is closed without a state 0.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                sendError(status, "connection state change failed");
                close();
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The time-out is cancelled once the link is up, so a discovery that stalls does
                // not trigger it.
                handler.removeCallbacks(timeoutAction);
                connected = true;
                sendState(1);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                close();
                sendState(0);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Each lookup runs only when the one before it found something; any missing piece
            // gives the service error and returns without closing the link.
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(SERVICE_UUID) : null;
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            BluetoothGattDescriptor config = notify == null ? null : notify.getDescriptor(CLIENT_CONFIG_UUID);
            writeCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
            if (config == null || writeCharacteristic == null) {
                sendError(CheckException.BLE_EXCEPTION_CONNECT_SERVICE_ERROR, "scale service not found, status " + status);
                return;
            }
            // Enabling notifications locally is not enough for the scale to send them, so the
            // descriptor is written too; device ready waits for that write to be confirmed in
            // onDescriptorWrite.
            send(new Intent(ACTION_SERVICES_DISCOVERED));
            g.setCharacteristicNotification(notify, true);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write only broadcasts an error; the link stays up.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                send(new Intent(ACTION_DEVICE_READY));
            } else {
                sendError(status, "notifications not enabled");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Each notification's value goes to the listener as one frame; with no listener it is
            // dropped.
            if (listener != null) {
                listener.onFrame(characteristic.getValue());
            }
        }
    };
}
