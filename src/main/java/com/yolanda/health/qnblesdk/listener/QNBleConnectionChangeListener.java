/*
 * Receives a device's connection progress, from connecting through service discovery to
 * disconnection. It also receives connect errors and the scale's measuring and WiFi-setup states.
 * QNBleApi hands it to its BleEventReceiver rather than keeping it itself.
 */
package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;

public interface QNBleConnectionChangeListener {

    void onConnecting(QNBleDevice device);

    void onConnected(QNBleDevice device);

    void onServiceSearchComplete(QNBleDevice device);

    void onDisconnecting(QNBleDevice device);

    void onDisconnected(QNBleDevice device);

    void onConnectError(QNBleDevice device, int errorCode);

    /**
     * @param scaleState 5 to 9 while measuring; WiFi setup: 10 joining, 11 failed, 12 joined
     */
    void onScaleStateChange(QNBleDevice device, int scaleState);
}
