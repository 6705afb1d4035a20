package com.yolanda.health.qnblesdk.out;

import static org.junit.Assert.assertEquals;

import com.dravanex.SdkTestBase;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.stubs.BackendStandIn;
import com.dravanex.stubs.ScaleStandIn;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QNBleApiConnectTest extends SdkTestBase {


    private QNBleApi api;
    private QNUser user;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        api = QNBleApi.getInstance(context);
        api.initSdk("app", "secret", (code, msg) -> { });
        // The builder's callback does nothing, so codes collects only the answers from the calls
        // under test.
        user = api.buildUser("u1", 175, "male", new Date(481161600000L), (code, msg) -> { });
        api.setBleConnectionChangeListener(new QNBleConnectionChangeListener() {
            @Override
            public void onConnecting(QNBleDevice device) {
                events.add("connecting");
            }

            @Override
            public void onConnected(QNBleDevice device) {
                events.add("connected");
            }

            @Override
            public void onServiceSearchComplete(QNBleDevice device) {
                events.add("services");
            }

            @Override
            public void onDisconnecting(QNBleDevice device) {
                events.add("disconnecting");
            }

            @Override
            public void onDisconnected(QNBleDevice device) {
                events.add("disconnected");
            }

            @Override
            public void onConnectError(QNBleDevice device, int errorCode) {
                events.add("error " + errorCode);
            }

            @Override
            public void onScaleStateChange(QNBleDevice device, int scaleState) {
                events.add("state " + scaleState);
            }
        });
    }

    private QNBleDevice device(ScaleStandIn scale) {
        // The no-op callback keeps buildDevice's answer out of codes; -50 is passed as the signal
        // strength.
        return api.buildDevice(scale.getDevice(), -50, scale.advertisement(), (code, msg) -> { });
    }

    @Test
    public void aScaleConnectsAndDisconnectsByMacOrByDevice() {
        ScaleStandIn scale = new ScaleStandIn("C8:00:00:00:02:01", "QN-Scale", "0001", true, 100);
        scale.powerOn();
        QNBleDevice device = device(scale);
        api.connectDevice(device, user, callback);
        idle();
        api.disconnectDevice(device.getMac(), callback);
        idle();
        api.connectDevice(device, user, callback);
        idle();
        api.disconnectDevice(device, callback);
        idle();
        api.connectDevice(null, user, callback);
        // Each full cycle gives these five events. The null device is refused at once with ILLEGAL
        // and produces no event.
        List<String> once = List.of("connecting", "connected", "services", "disconnecting", "disconnected");
        List<String> twice = new ArrayList<>(once);
        twice.addAll(once);
        assertEquals(twice, events);
        assertEquals(List.of(OK, OK, OK, OK, ILLEGAL), codes);

        events.clear();
        QNBleDevice silent = device(new ScaleStandIn("C8:00:00:00:02:02", "QN-Scale", "0001", true, 100));
        api.connectDevice(silent, user, callback);
        idleFor(10000);
        assertEquals(List.of("connecting", "error " + CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode()), events);
    }

    @Test
    public void eachMeasurementReachesTheDataListenerForItsPerson() {
        ScaleStandIn scale = new ScaleStandIn("C8:00:00:00:02:03", "QN-Scale", "0002", true, 100);
        scale.powerOn();
        QNBleDevice device = device(scale);
        List<QNScaleData> measured = new ArrayList<>();
        api.setDataListener((d, data) -> measured.add(data));
        api.connectDevice(device, user, callback);
        idle();
        scale.measure(70.2, 500, 450, 72);
        idle();
        // Connecting the same device with another user makes the next measurement belong to that
        // user.
        QNUser other = api.buildUser("u2", 160, "female", new Date(631152000000L), callback);
        api.connectDevice(device, other, callback);
        idle();
        events.clear();
        // events was cleared just before, so the asserted states 5 to 9 come from this measurement
        // alone.
        scale.measure(55.5, 600, 540, 0);
        idle();

        assertEquals(List.of("state 5", "state 6", "state 7", "state 8", "state 9"), events);
        assertEquals(70.2, measured.get(0).getItemValue(1), 0);
        // BMI from weight and height: 70.2 / 1.75² = 22.92 gives 22.9, and below 55.5 / 1.6² =
        // 21.68 gives 21.7.
        assertEquals(22.9, measured.get(0).getItemValue(2), 0);
        // The fourth measure argument shows up as item 16: 72 here, and 0 for the second reading.
        assertEquals(72.0, measured.get(0).getItemValue(16), 0);
        assertEquals(55.5, measured.get(1).getItemValue(1), 0);
        assertEquals(21.7, measured.get(1).getItemValue(2), 0);
        assertEquals(0.0, measured.get(1).getItemValue(16), 0);
        assertEquals(other, measured.get(1).getQnUser());
        // Body fat must equal BleScaleData's value for the same resistances, height, sex and age.
        // The second reference passes -1 where the scale sent 0.
        assertEquals(new BleScaleData(null, 70.2, 500, 450, 72, 175, true, user.getAge(), 0).getBodyfat(),
                measured.get(0).getItemValue(3), 0);
        assertEquals(new BleScaleData(null, 55.5, 600, 540, -1, 160, false, other.getAge(), 0).getBodyfat(),
                measured.get(1).getItemValue(3), 0);
        // The first measurement carries 28 items in all.
        assertEquals(28, measured.get(0).getAllItem().size());
    }

    @Test
    public void aDualModeScaleJoinsOnlyWithTheRightPassword() {
        ScaleStandIn scale = new ScaleStandIn("C8:00:00:00:02:04", "QN-Scale", "0003", true, 120);
        scale.addNetwork("home", "secret-1");
        scale.powerOn();
        QNBleDevice device = device(scale);
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid("home");
        wifi.setPwd("secret-1");
        api.connectDeviceSetWiFi(device, user, wifi, callback);
        // With the right password the states go 10 then 12; with the wrong one the second attempt
        // goes 10 then 11. Only states are compared, because connection events are logged as well.
        idleFor(2500);
        api.disconnectDevice(device, callback);
        wifi.setPwd("wrong");
        api.connectDeviceSetWiFi(device, user, wifi, callback);
        idleFor(2500);
        assertEquals(List.of("state 10", "state 12", "state 10", "state 11"),
                events.stream().filter(e -> e.startsWith("state")).collect(java.util.stream.Collectors.toList()));
        // Both set-WiFi calls and the disconnect answer OK, whatever the join outcome.
        assertEquals(List.of(OK, OK, OK), codes);
    }

    @Test
    public void dualModeScalesAreRegisteredWithTheBackend() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        try {
            QNBleDevice first = device(new ScaleStandIn("C8:00:00:00:02:05", "QN-Scale", "0003", true, 120));
            QNBleDevice second = device(new ScaleStandIn("C8:00:00:00:02:06", "QN-Scale", "0003", true, 120));
            QNBleDevice plain = device(new ScaleStandIn("C8:00:00:00:02:07", "QN-Scale", "0001", true, 100));
            api.registerWiFiBleDevice(first, callback);
            // setUp initialised with a secret rather than a backend URL, so registration fails at
            // once with BACKEND_UNAVAILABLE.
            assertEquals(List.of(CheckStatus.ERROR_BACKEND_UNAVAILABLE.getCode()), codes);
            codes.clear();
            api.initSdk("app", backend.getUrl(), (code, msg) -> { });
            api.registerWiFiBleDevice(first, callback);
            api.registerWiFiBleDevice(second, callback);
            awaitAnswers(2);
            api.initSdk("other-app", backend.getUrl(), (code, msg) -> { });
            api.registerWiFiBleDevice(first, callback);
            // The same MAC under another app id is refused, and the backend still records the
            // first app for it.
            awaitAnswers(3);
            // A 0001 model is refused with ILLEGAL. It is the only code not waited for, so it
            // lands last.
            api.registerWiFiBleDevice(plain, callback);
            assertEquals(List.of(OK, OK, CheckStatus.ERROR_BACKEND_REFUSED.getCode(), ILLEGAL), codes);
            assertEquals("app", backend.appOf(first.getMac()));
            assertEquals("app", backend.appOf(second.getMac()));
        } finally {
            backend.stop();
        }
    }

    private void awaitAnswers(int count) throws InterruptedException {
        // Polls up to 500 × 10 ms, about 5 s, idling the main looper each round so answers posted
        // there reach callback. On timeout it simply returns, and the next assertion reports the
        // shortfall.
        for (int i = 0; i < 500 && codes.size() < count; i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
