package com.yolanda.health.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.stubs.BackendStandIn;
import com.dravanex.stubs.ScaleStandIn;
import com.yolanda.health.qnblesdk.constant.QNInfoConst;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.out.QNBleApi;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleItemData;
import com.yolanda.health.qnblesdk.out.QNUser;
import com.yolanda.health.qnblesdk.out.QNWiFiConfig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;

/**
 * An app's use of the SDK, run under Robolectric (the host):
 * {@code mvn -q test-compile exec:exec -Dexample.args="175 male 1990-05-01 70.5 500 450 72"}, the
 * person (height in cm, gender, birthday) and the measurement (weight in kg, resistances at 50 and
 * 500 kHz in ohms, heart rate, 0 for none). The host's part: Bluetooth on, BleScanService created
 * when the SDK starts it, a scale stand-in (a dual-mode scale in reach of the network "home") and
 * the backend stand-in. The rest goes through the SDK's API only.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

    /**
     * Joins the arguments with spaces for run to split again, prints each failure's exception, and
     * exits with 0 when the test passed and 1 otherwise.
     */
    public static void main(String[] args) {
        System.setProperty("example.args", String.join(" ", args));
        Result result = new JUnitCore().run(ScaleExample.class);
        result.getFailures().forEach(failure -> System.out.println("example failed: " + failure.getException()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Gives a callback that prints the call's name with the code and message it gets back; used
     * wherever a result only needs showing.
     */
    private static QNResultCallback print(String call) {
        return (code, msg) -> System.out.println(call + ": " + code + " " + msg);
    }

    /**
     * Runs the main looper's tasks that fall due within ms of simulated time; idleFor(0) runs only
     * the tasks already due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() throws Exception {
        // The fields are split on any run of whitespace after trimming; anything but exactly seven
        // prints the usage line and ends the test without failing it.
        String[] in = System.getProperty("example.args").trim().split("\\s+");
        if (in.length != 7) {
            System.out.println("arguments: height gender birthday(yyyy-MM-dd) weight resistance50 resistance500 heartRate");
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth on and the BLE feature present, so the adapter and feature checks of
        // ScanManager.startScan pass instead of failing with 2 or 4.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BackendStandIn backend = new BackendStandIn();
        ScaleStandIn scale = new ScaleStandIn("C8:0F:10:00:00:01", "QN-Scale", "0003", true, 120);
        // The same ssid and password that the WiFi config passes to connectDeviceSetWiFi below.
        scale.addNetwork("home", "home-pass");
        scale.powerOn();

        QNBleApi api = QNBleApi.getInstance(app);
        api.initSdk("example-app", backend.getUrl(), print("initSdk"));
        // Under Robolectric a started service is only recorded, so the service the SDK asked for
        // is built and created here; null when the SDK started none.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(BleScanService.class, started).create();
        }
        // Height must parse as an int, and a birthday not in yyyy-MM-dd makes parse throw, which
        // run declares; a null user ends the run after stopping the backend.
        QNUser user = api.buildUser("example-user", Integer.parseInt(in[0]), in[1],
                new SimpleDateFormat("yyyy-MM-dd").parse(in[2]), print("buildUser"));
        if (user == null) {
            backend.stop();
            return;
        }

        // A one-element array so the anonymous listener can store the device; the last device
        // discovered wins.
        QNBleDevice[] found = new QNBleDevice[1];
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            @Override
            public void onDeviceDiscover(QNBleDevice device) {
                System.out.println("found " + device.getName() + " " + device.getMac() + " model " + device.getModeId());
                found[0] = device;
            }

            @Override
            public void onStartScan() {
                System.out.println("scan started");
            }

            @Override
            public void onStopScan() {
                System.out.println("scan stopped");
            }

            @Override
            public void onScanFail(int code) {
                System.out.println("scan failed " + code);
            }
        });
        api.startBleDeviceDiscovery(print("startBleDeviceDiscovery"));
        // At most 10 rounds of 500 ms of simulated time, the scale advertising at -58 dBm after
        // each, about 5 s in all; the loop ends as soon as a device is found.
        for (int i = 0; i < 10 && found[0] == null; i++) {
            idleFor(500);
            scale.advertise(-58);
        }
        api.stopBleDeviceDiscovery(print("stopBleDeviceDiscovery"));
        // Delivers the stop-scan callbacks queued by stopBleDeviceDiscovery before the check
        // below.
        idleFor(0);
        if (found[0] == null) {
            backend.stop();
            return;
        }

        api.setBleConnectionChangeListener(new QNBleConnectionChangeListener() {
            @Override
            public void onConnecting(QNBleDevice device) {
                System.out.println("connecting");
            }

            @Override
            public void onConnected(QNBleDevice device) {
                System.out.println("connected");
            }

            @Override
            public void onServiceSearchComplete(QNBleDevice device) {
                System.out.println("services found");
            }

            @Override
            public void onDisconnecting(QNBleDevice device) {
                System.out.println("disconnecting");
            }

            @Override
            public void onDisconnected(QNBleDevice device) {
                System.out.println("disconnected");
            }

            @Override
            public void onConnectError(QNBleDevice device, int errorCode) {
                System.out.println("connect error " + errorCode);
            }

            @Override
            public void onScaleStateChange(QNBleDevice device, int scaleState) {
                System.out.println("scale state " + scaleState);
            }
        });
        // Prints every item of each measurement the SDK reports.
        api.setDataListener((device, data) -> {
            for (QNScaleItemData item : data.getAllItem()) {
                System.out.println(item.getName() + ": " + item.getValue() + " (type " + item.getType() + ")");
            }
        });
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid("home");
        wifi.setPwd("home-pass");
        // Three seconds of simulated time follow, under BleConnection's 10 s connect time-out,
        // before the scale is told to measure.
        api.connectDeviceSetWiFi(found[0], user, wifi, print("connectDeviceSetWiFi"));
        idleFor(3000);
        // Weight in kg, both resistances and the heart rate come from the arguments; idleFor(0)
        // then delivers the result.
        scale.measure(Double.parseDouble(in[3]), Integer.parseInt(in[4]), Integer.parseInt(in[5]), Integer.parseInt(in[6]));
        idleFor(0);

        // The reply depends on real time, not only on the looper's clock, so the loop sleeps 10 ms
        // and idles up to 500 times, about 5 s, stopping once the callback has set the flag.
        boolean[] answered = new boolean[1];
        api.registerWiFiBleDevice(found[0], (code, msg) -> {
            System.out.println("registerWiFiBleDevice: " + code + " " + msg);
            answered[0] = true;
        });
        for (int i = 0; i < 500 && !answered[0]; i++) {
            Thread.sleep(10);
            idleFor(0);
        }
        // The unit is set to lb, and the weight from the arguments is passed as a kg value to be
        // converted.
        api.getConfig().setUnit(QNInfoConst.UNIT_LB);
        System.out.println("weight in lb: " + api.convertWeightWithTargetUnit(Double.parseDouble(in[3]), QNInfoConst.UNIT_KG));
        // idleFor(0) delivers the disconnect callbacks before the backend is stopped.
        api.disconnectDevice(found[0], print("disconnectDevice"));
        idleFor(0);
        backend.stop();
    }
}
