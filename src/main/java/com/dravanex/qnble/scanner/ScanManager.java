/*
 * Base of the phone's BLE scanners. startScan checks for an adapter, then the BLE feature, then
 * location services, and reports the first check that fails through the callback; only when all
 * pass does it hand over to the subclass's internalStartScan. stopScan goes straight to
 * internalStopScan, and create always builds a LegacyScanManager.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

public abstract class ScanManager {

    protected final Context context;
    /**
     * The phone's adapter, null where there is none.
     */
    BluetoothAdapter adapter;

    ScanManager(Context context) {
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static ScanManager create(Context context) {
        return new LegacyScanManager(context);
    }

    /**
     * Reports through the callback what stops a scan here (2 no adapter, 4 no BLE, 5 location
     * services off where Android 6 to 11 need them for a scan), else starts it.
     */
    public void startScan(ScanCallback callback) {
        if (adapter == null) {
            callback.onFail(2);
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            callback.onFail(4);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !isLocationOn()) {
            callback.onFail(5);
        } else {
            internalStartScan(callback);
        }
    }

    public void stopScan(ScanCallback callback) {
        internalStopScan();
    }

    private boolean isLocationOn() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // On when either the GPS or the network provider is enabled; a missing LocationManager
        // counts as off and gives code 5.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    abstract void internalStartScan(ScanCallback scanCallback);

    abstract void internalStopScan();
}
