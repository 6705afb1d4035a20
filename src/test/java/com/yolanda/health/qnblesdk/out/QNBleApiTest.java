/*
 * Tests QNBleApi's public checks and discovery: argument checks in initSdk and buildUser,
 * discovery as shaped by QNConfig, building a device from a raw advertisement, and weight unit
 * conversion. The discover helper installs a listener that logs events as strings and then starts
 * discovery. Scans come from ScaleStandIn advertisements, and the main looper is idled to deliver
 * them.
 */
package com.yolanda.health.qnblesdk.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.dravanex.SdkTestBase;
import com.dravanex.stubs.ScaleStandIn;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNInfoConst;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;

import org.junit.Before;
import org.junit.Test;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QNBleApiTest extends SdkTestBase {

    private static final Date BIRTHDAY = new Date(481161600000L);

    private QNBleApi api;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        api = QNBleApi.getInstance(context);
    }

    @Test
    public void initTakesAUrlOrASecret() {
        api.initSdk("app", URI.create("http://127.0.0.1:9/register"), callback);
        api.initSdk("", URI.create("http://127.0.0.1:9/register"), callback);
        api.initSdk("app", "secret", callback);
        api.initSdk("app", "", callback);
        // An empty app id or an empty secret is refused; a URI or a non-empty secret is accepted.
        assertEquals(List.of(OK, ILLEGAL, OK, ILLEGAL), codes);
    }

    @Test
    public void usersAreCheckedAndBuilt() {
        QNUser full = api.buildUser("u1", 180, "female", BIRTHDAY, 1, UserShape.SHAPE_SLIM, UserGoal.GOAL_LOSE_WEIGHT, 20, callback);
        // The short form leaves the shape at SHAPE_NONE.
        QNUser shortest = api.buildUser("u2", 165, "male", BIRTHDAY, callback);
        assertEquals(1, full.getAthleteType());
        assertEquals(UserGoal.GOAL_LOSE_WEIGHT, full.getUserGoal());
        assertEquals(UserShape.SHAPE_NONE, shortest.getUserShape());
        assertEquals(165, shortest.getHeight());
        // A height of 0 is refused with null and ILLEGAL.
        assertNull(api.buildUser("u3", 0, "male", BIRTHDAY, callback));
        assertEquals(List.of(OK, OK, ILLEGAL), codes);
    }

    private void discover() {
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            @Override
            public void onDeviceDiscover(QNBleDevice device) {
                events.add(device.getModeId() + " " + device.getName() + " " + device.isScreenOn());
            }

            @Override
            public void onStartScan() {
                events.add("start");
            }

            @Override
            public void onStopScan() {
                events.add("stop");
            }

            @Override
            public void onScanFail(int code) {
                events.add("fail " + code);
            }
        });
        api.startBleDeviceDiscovery(callback);
        idle();
    }

    @Test
    public void discoveryReportsTheScalesThatTheConfigLetsThrough() {
        api.initSdk("app", "secret", callback);
        createScanService();
        ScaleStandIn body = new ScaleStandIn("C8:00:00:00:01:01", "QN-Scale", "0001", true, 100);
        ScaleStandIn wifi = new ScaleStandIn("C8:00:00:00:01:02", "QN-Scale", "0003", false, 120);
        discover();
        body.advertise(-50);
        wifi.advertise(-60);
        body.advertise(-50);
        idle();
        api.stopBleDeviceDiscovery(callback);
        idle();
        // The body scale, advertised twice, is reported once, and the screen-off scale is still
        // reported. Names come from the SDK, not from the broadcast "QN-Scale".
        assertEquals(List.of("start", "0001 QN Body Scale true", "0003 QN WiFi Scale false", "stop"), events);

        events.clear();
        api.getConfig().setOnlyScreenOn(true);
        api.getConfig().setAllowDuplicates(true);
        api.getConfig().setDuration(1500);
        discover();
        body.advertise(-50);
        wifi.advertise(-60);
        body.advertise(-50);
        idleFor(3000);
        // Only screen-on devices pass, duplicates are kept, and the 1500 ms duration ends the scan
        // without a stopBleDeviceDiscovery call.
        assertEquals(List.of("start", "0001 QN Body Scale true", "0001 QN Body Scale true", "stop"), events);

        events.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        discover();
        // With the adapter off, the start is still announced and then fails with code 1.
        assertEquals(List.of("start", "fail 1"), events);
        // All five calls answer OK, including the start that later fails.
        assertEquals(List.of(OK, OK, OK, OK, OK), codes);
    }

    @Test
    public void discoveryNeedsAListenerAndTheDeviceTable() {
        // No listener is set yet, so this start is refused with ILLEGAL.
        api.startBleDeviceDiscovery(callback);
        createScanService();
        ScaleStandIn body = new ScaleStandIn("C8:00:00:00:01:03", "QN-Scale", "0001", true, 100);
        discover();
        body.advertise(-50);
        idle();
        // initSdk was never called in this test, and the advertisement is not reported.
        assertEquals(List.of("start"), events);
        assertEquals(List.of(ILLEGAL, OK), codes);
    }

    @Test
    public void aDeviceIsBuiltFromARawAdvertisement() {
        api.initSdk("app", "secret", callback);
        ScaleStandIn body = new ScaleStandIn("C8:00:00:00:01:04", "QN-Scale", "0001", true, 100);
        ScaleStandIn unknown = new ScaleStandIn("C8:00:00:00:01:05", "QN-Scale", "0777", true, 100);
        QNBleDevice device = api.buildDevice(body.getDevice(), -40, body.advertisement(), callback);
        assertNotNull(device);
        assertEquals("QN Body Scale", device.getName());
        // Model 0777 is not in the device table, so no device is built and DEVICE_NOT_MATCH is
        // answered.
        assertNull(api.buildDevice(unknown.getDevice(), -40, unknown.advertisement(), callback));
        assertEquals(List.of(OK, OK, CheckStatus.ERROR_DEVICE_NOT_MATCH.getCode()), codes);
    }

    @Test
    public void weightsAreGivenInTheConfiguredUnit() {
        // Results are strings with one decimal in the configured unit, and the second argument is
        // the unit of the given number: with the unit reset to 0, 140 jin gives 70.0.
        assertEquals("70.0", api.convertWeightWithTargetUnit(140, QNInfoConst.UNIT_JIN));
        api.getConfig().setUnit(QNInfoConst.UNIT_LB);
        // 70 kg × about 2.2046 = 154.32, shown as 154.3 lb.
        assertEquals("154.3", api.convertWeightWithTargetUnit(70, QNInfoConst.UNIT_KG));
        api.getConfig().setUnit(QNInfoConst.UNIT_JIN);
        assertEquals("140.0", api.convertWeightWithTargetUnit(70, QNInfoConst.UNIT_KG));
    }
}
