/*
 * Receives finished measurements on the main thread, as a QNScaleData built from the decoder's
 * result and the connected user.
 */
package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;

public interface QNDataListener {

    /**
     * Called with each finished measurement.
     */
    void onGetScaleData(QNBleDevice device, QNScaleData data);
}
