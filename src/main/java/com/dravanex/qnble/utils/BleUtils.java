/*
 * Tells whether Bluetooth can be used right now: the phone has an adapter and it is on.
 */
package com.dravanex.qnble.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class BleUtils {

    /**
     * True when the phone has a Bluetooth adapter and it is on.
     */
    public static boolean isEnable(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
