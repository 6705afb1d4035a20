/*
 * A singleton that hands out a new, empty QNBleDevice on each call. QNBleApi.buildDevice then
 * fills that device from a scan.
 */
package com.yolanda.health.qnblesdk.out;

public class QNBleDeviceManager {

    private static final QNBleDeviceManager INSTANCE = new QNBleDeviceManager();

    public static QNBleDeviceManager getInstance() {
        return INSTANCE;
    }

    public QNBleDevice createDevice() {
        return new QNBleDevice();
    }
}
