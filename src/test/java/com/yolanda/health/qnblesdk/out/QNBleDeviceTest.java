/*
 * Checks that buildDevice turns a scale's advertising bytes and rssi into a QNBleDevice, and gives
 * null for anything it should not accept. Each test calls loadFileData first, because the expected
 * name and method come from model data, not from the advertisement, which carries only the name,
 * model id, screen flag and type.
 */
package com.yolanda.health.qnblesdk.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravanex.SdkTestBase;
import com.dravanex.stubs.ScaleStandIn;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

import org.junit.Test;

public class QNBleDeviceTest extends SdkTestBase {

    private QNBleDevice build(ScaleStandIn scale) {
        // Every device built here gets rssi -55, which the first test expects back from getRssi.
        return QNBleDeviceManager.getInstance().createDevice().buildDevice(scale.getDevice(), -55, scale.advertisement());
    }

    @Test
    public void aScaleIsIdentifiedFromItsAdvertisementAndSurvivesAParcel() {
        QNFileDataUtils.loadFileData();
        QNBleDevice device = build(new ScaleStandIn("C8:00:00:00:00:02", "QN-Scale1", "0002", true, 120));
        assertEquals("C8:00:00:00:00:02", device.getMac());
        assertEquals("0002", device.getModeId());
        assertEquals("QN Heart Scale", device.getName());
        assertEquals(2, device.getMethod());
        assertTrue(device.isScreenOn());
        assertEquals(120, device.getDeviceType());
        assertEquals(-55, device.getRssi());
        assertEquals("QN-Scale1", device.getBluetoothName());

        QNBleDevice copy = roundTrip(device, QNBleDevice.CREATOR);
        assertEquals(device.getMac(), copy.getMac());
        assertEquals(device.getName(), copy.getName());
        assertEquals(device.getMethod(), copy.getMethod());
        assertEquals(device.getDeviceType(), copy.getDeviceType());
        assertTrue(copy.isScreenOn());

        // getBleDevice builds a device from a model id and mac alone, with no advertisement; model
        // 0003 is expected to read as a WiFi scale with method 1.
        QNBleDevice saved = QNBleDeviceManager.getInstance().createDevice().getBleDevice("0003", "C8:00:00:00:00:03");
        assertEquals("QN WiFi Scale", saved.getName());
        assertEquals(1, saved.getMethod());
    }

    @Test
    public void whatIsNotAnAcceptedScaleGivesNull() {
        QNFileDataUtils.loadFileData();
        ScaleStandIn listed = new ScaleStandIn("C8:00:00:00:00:04", "QN-Scale", "0001", true, 100);
        QNBleDevice factory = QNBleDeviceManager.getInstance().createDevice();
        byte[] malformed = listed.advertisement();
        // With the 8-byte name QN-Scale, the flags take bytes 0 to 2, the name 3 to 12 and the
        // manufacturer data 13 to 20, so 21 is the first zero pad byte; a length of 0x40 there
        // claims 64 more bytes, past the 62-byte end.
        malformed[21] = 0x40; // after the scale's own structures, one that runs past the end
        assertNull(factory.buildDevice(listed.getDevice(), -50, malformed));
        assertNull(factory.buildDevice(listed.getDevice(), -50, new byte[]{2, 0x01, 0x06, 7, (byte) 0xFF, 0x4C, 0x00, 0x00, 0x01, 1, 100}));

        ScaleStandIn unlisted = new ScaleStandIn("C8:00:00:00:00:05", "QN-Scale", "0999", true, 100);
        ScaleStandIn foreign = new ScaleStandIn("C8:00:00:00:00:06", "Body-Scale", "0999", true, 100);
        assertNull(build(unlisted));
        // With connectOther set, model 0999 is accepted under the name QN-Scale but still refused
        // under Body-Scale, and the listed model stays accepted.
        QNFileDataUtils.connectOther = 1;
        assertNotNull(build(unlisted));
        assertNull(build(foreign));
        assertNotNull(build(listed));
    }
}
