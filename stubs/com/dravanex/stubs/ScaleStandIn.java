package com.dravanex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.blemanage.BleConnection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for a scale, the device, under Robolectric: not SDK code. It advertises in the layout
 * that ScaleBleUtils reads, through the scan callbacks that Robolectric's BluetoothAdapter shadow
 * holds; once powered on it accepts GATT connections through the BluetoothGatt shadow, offers the
 * scale's service, sends a measurement as frames with the measuring states and answers WiFi
 * credentials with the setup states, joining only a network it was told of, with that password.
 */
public class ScaleStandIn {

    private final String name;
    private final String modelId;
    private final boolean screenOn;
    private final int type;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> networks = new HashMap<>();
    private BluetoothGatt gatt;
    private String ssid;

    public ScaleStandIn(String mac, String name, String modelId, boolean screenOn, int type) {
        this.name = name;
        this.modelId = modelId;
        this.screenOn = screenOn;
        this.type = type;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(BleConnection.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(BleConnection.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BleConnection.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleConnection.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                handler.post(() -> onWrite(value));
                return super.setValue(value);
            }
        });
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Advertising bytes: flags, the name, and the manufacturer-specific data (company id 0xFFFF,
     * model id, screen flag, type), padded to 62 bytes.
     */
    public byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        int model = Integer.parseInt(modelId, 16);
        byte[] head = {2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09};
        byte[] data = {7, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) (model >> 8), (byte) model, (byte) (screenOn ? 1 : 0), (byte) type};
        byte[] bytes = Arrays.copyOf(head, 62);
        System.arraycopy(nameBytes, 0, bytes, head.length, nameBytes.length);
        System.arraycopy(data, 0, bytes, head.length + nameBytes.length, data.length);
        return bytes;
    }

    /**
     * Hands one advertisement to every scan running on the adapter.
     */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, advertisement());
        }
    }

    /**
     * From now on a connection to this scale is answered, on the next turn of the main looper.
     */
    public void powerOn() {
        shadowOf(device).setGattConnectionInterceptor(g -> handler.post(() -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notify);
            shadowOf(g).notifyConnection(device.getAddress());
        }));
    }

    /**
     * A network in reach of the scale.
     */
    public void addNetwork(String ssid, String pwd) {
        networks.put(ssid, pwd);
    }

    /**
     * One person steps on: the measuring states 5 to 8, then the result (weight in kg, resistances
     * in ohms, heart rate, 0 for none).
     */
    public void measure(double weight, int resistance50, int resistance500, int heartRate) {
        for (int state = 5; state <= 8; state++) {
            send(new byte[]{0x10, (byte) state});
        }
        int w = (int) Math.round(weight * 100);
        send(new byte[]{0x11, (byte) (w >> 8), (byte) w, (byte) (resistance50 >> 8), (byte) resistance50,
                (byte) (resistance500 >> 8), (byte) resistance500, (byte) heartRate});
    }

    /**
     * A frame from the phone: command 3 the ssid, 4 the password, each [cmd, length, UTF-8 text].
     */
    private void onWrite(byte[] frame) {
        String text = new String(frame, 2, frame[1], StandardCharsets.UTF_8);
        if (frame[0] == 3) {
            ssid = text;
        } else if (frame[0] == 4) {
            send(new byte[]{0x10, 20});
            send(new byte[]{0x10, (byte) (text.equals(networks.get(ssid)) ? 21 : 22)});
        }
    }

    /**
     * Notifies a frame, where the phone turned notifications on.
     */
    private void send(byte[] frame) {
        byte[] config = notify.getDescriptor(BleConnection.CLIENT_CONFIG_UUID).getValue();
        if (gatt == null || !Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        notify.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, frame);
    }
}
