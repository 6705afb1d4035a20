/*
 * Implements the scanner on BluetoothAdapter.startLeScan, the callback-based LE scan API from
 * Android 4.3. internalStartScan stores the caller's callback and wraps it in a LeScanCallback.
 * For each result, the wrapper parses the advertisement record and builds a ScanResult, then
 * forwards it when no filters are set or ScanFilterManager matches it. internalStopScan clears the
 * stored callback first, so results that arrive during the stop are dropped, then stops the
 * adapter scan with the same wrapper.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.List;

/**
 * 使用 BluetoothAdapter.startLeScan 的旧版扫描方式
 */
public class LegacyScanManager extends ScanManager {

    /**
     * The wrapper reads this on every result; a null value means results are dropped.
     */
    private ScanCallback scanCallback;
    // 停止扫描时需要传入启动扫描时的同一个回调
    private BluetoothAdapter.LeScanCallback leScanCallback;

    LegacyScanManager(Context context) {
        super(context);
    }


    @Override
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void internalStartScan(final ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
        boolean startLeScan = false;
        if (adapter != null) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
                    // Read once, as internalStopScan may clear the field on another thread.
                    ScanCallback callback = LegacyScanManager.this.scanCallback;
                    if (callback != null) {
                        ScanResult scanResult = new ScanResult(device, record, rssi);
                        List<ScanFilter> filters = ScanFilterManager.getInstance().getFilters();
                        if (filters != null && !filters.isEmpty()) {
                            if (ScanFilterManager.getInstance().matchFilter(filters, scanResult)) {
                                callback.onScan(scanResult);
                            }
                        } else {
                            callback.onScan(scanResult);
                        }
                    }
                }
            };
            // The boolean from startLeScan is only logged. The stored callback is kept even when
            // the start returns false or the adapter is null.
            startLeScan = adapter.startLeScan(leScanCallback);
        }
        QNLogUtils.logAndWrite("LegacyScanManager", "internalStartScan:" + startLeScan);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    void internalStopScan() {
        QNLogUtils.logAndWrite("LegacyScanManager", "internalStopScan:内部调用停止扫描");
        scanCallback = null;
        if (adapter != null) {
            QNLogUtils.logAndWrite("LegacyScanManager", "internalStopScan:内部停止扫描");
            if (leScanCallback != null) {
                adapter.stopLeScan(leScanCallback);
                leScanCallback = null;
            }
        }
    }
}
