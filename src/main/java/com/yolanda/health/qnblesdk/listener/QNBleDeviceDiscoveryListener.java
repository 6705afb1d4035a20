/*
 * Receives scan start and stop, each discovered device and scan failures. QNBleApi passes it to
 * the DeviceReceiver it builds in startBleDeviceDiscovery.
 */
package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;

public interface QNBleDeviceDiscoveryListener {

    void onDeviceDiscover(QNBleDevice device);

    void onStartScan();

    void onStopScan();

    /**
     * @param code 1 Bluetooth off, 2 and 4 not supported, 5 location off, 6 nothing found
     */
    void onScanFail(int code);
}
