/*
 * Runs a service that drives one shared Bluetooth LE scan for any number of callers, each named by
 * a string id. startScan and stopScan send local broadcasts, and the receiver keeps the id set:
 * the first id starts the scan and the last one to leave stops it. While scanning, handler-posted
 * runnables fire a timeout when no device appears, and cycle the scan off and on by the configured
 * duration and interval. Found devices and failures are rebroadcast locally, and failures are also
 * mapped to CheckException codes. The receiver is registered in onCreate, so the service must be
 * started before any request is sent.
 */
package com.dravanex.qnble.scanner;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.HashSet;
import java.util.Set;

public class BleScanService extends Service {
    public static final String TAG = "BleScanService";

    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String EXTRA_DEVICE_APPEAR = "extra_device_appear";

    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String EXTRA_SCAN_ID = "extra_scan_id";
    public static final String ACTION_STOP_SCAN = "action_stop_scan";

    public static final String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final String EXTRA_SCAN_FAIL_TYPE = "extra_scan_fail_type";

    /**
     * These flags are static so the static startScan and stopScan can reset and read them. onScan
     * sets them, and stopScan uses them to report that devices were seen but none had one of the
     * three expected names.
     */
    private static boolean isExitsCompanyDevice = false;//是否存在公司的设备
    private static boolean isHasDevice = false;//是否存在设备

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScan(ScanResult scanResult) {
            QNLogUtils.logAndWrite(TAG, "扫描到设备" + scanResult);
            // The name match ignores case. A device is forwarded below whether or not its name
            // matches.
            if ("QN-Scale1".equalsIgnoreCase(scanResult.getLocalName()) || "QN-Scale".equalsIgnoreCase(scanResult.getLocalName()) || "QN-Band".equalsIgnoreCase(scanResult.getLocalName())) {
                isExitsCompanyDevice = true;
            }
            isHasDevice = true;
            // Any device cancels the no-device timeout, so noneDev only fires when a scan window
            // yields zero results.
            mHandler.removeCallbacks(noneDev);
            Intent intent = new Intent(ACTION_DEVICE_APPEAR);
            intent.putExtra(EXTRA_DEVICE_APPEAR, scanResult);
            LocalBroadcastManager.getInstance(BleScanService.this).sendBroadcast(intent);
        }

        @Override
        public void onFail(int errorCode) {
            QNLogUtils.logAndWrite(TAG, "扫描失败:" + errorCode);
            switch (errorCode) {
                case 1:
                    CheckException.sendCheckException(BleScanService.this, CheckException.BLE_EXCEPTION_STATUS_CLOSE);
                    break;
                case 2:
                case 4:
                    CheckException.sendCheckException(BleScanService.this, CheckException.BLE_EXCEPTION_PERMISSION_PHONE_NOT_SUPPORT);
                    break;
                case 5:
                    CheckException.sendCheckException(BleScanService.this, CheckException.BLE_EXCEPTION_PERMISSION_LOCATION_NOT_OPEN);
                    break;
                case 6:
                    CheckException.sendCheckException(BleScanService.this, CheckException.BLE_EXCEPTION_SCAN_NO_DEVICE);
                    break;
                default:
                    break;
            }
            // Clearing the ids ends the scan for every caller. Each caller must send a new start
            // request, which brings the set back to size 1 and scans again.
            scanIds.clear();
            doStopScan();
            Intent intent = new Intent(ACTION_SCAN_FAIL);
            intent.putExtra(EXTRA_SCAN_FAIL_TYPE, errorCode);
            LocalBroadcastManager.getInstance(BleScanService.this).sendBroadcast(intent);
        }
    };

    private ScanManager mScanner;

    private Handler mHandler = new Handler();

    private boolean isScanning = false;
    /**
     * Holds the ids of callers that want scanning. As a set, repeated starts from one id count
     * once; a missing extra adds a null id, which HashSet accepts.
     */
    private Set<String> scanIds = new HashSet<>();

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED://蓝牙状态改变
                    // The scan is restarted 1500 ms after the adapter reports enabled, but only if
                    // ids are still registered. Otherwise the scan and its timers are stopped, so
                    // none fires while the adapter is off and the next doScan is not skipped.
                    if (BleUtils.isEnable(context) && !scanIds.isEmpty()) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doScan();
                            }
                        }, 1500);
                    } else {
                        doStopScan();
                    }
                    break;
                case ACTION_START_SCAN:
                    String scanId = intent.getStringExtra(EXTRA_SCAN_ID);
                    QNLogUtils.logAndWrite(TAG, "广播启动扫描：" + scanId);
                    // Only the change from zero to one id starts scanning; later ids join the
                    // running scan. Example: ids A then B cause one doScan, and stopping A leaves
                    // the scan running for B.
                    if (scanIds.add(scanId)) { //防止同一id重复多次调用
                        if (scanIds.size() == 1) {
                            doScan();
                        }
                    }
                    break;
                case ACTION_STOP_SCAN:
                    String stopScanId = intent.getStringExtra(EXTRA_SCAN_ID);
                    QNLogUtils.logAndWrite(TAG, "广播停止扫描：" + stopScanId);
                    if (scanIds.remove(stopScanId)) { //防止同一id重复多次调用
                        if (scanIds.size() == 0) {
                            doStopScan();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public BleScanService() {
    }

    /**
     * Returns true when startService names a component. The exception is caught because
     * startService can throw, for example IllegalStateException for background starts on Android O
     * and above.
     */
    public static boolean start(Context context) {
        Intent intent = new Intent(context, BleScanService.class);
        try {
            return context.startService(intent) != null;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "start--启动扫描服务失败:" + e.getLocalizedMessage());
            return false;
        }
    }

    public static boolean stop(Context context) {
        return context.stopService(new Intent(context, BleScanService.class));
    }

    /**
     * The flags are reset here, before the request reaches the receiver, so they reflect only
     * results after this call. This happens even when the id is already registered.
     */
    public static void startScan(Context context, String id) {
        isExitsCompanyDevice = false;
        isHasDevice = false;
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void stopScan(Context context, String id) {
        // Reports the no-company-device case only when at least one device was seen. With zero
        // devices nothing is reported here.
        if (isHasDevice) {
            if (!isExitsCompanyDevice) {
                CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_SCAN_BROADCAST_NO_COMPANY_DEVICE);
            }
        }
        isExitsCompanyDevice = false;
        isHasDevice = false;
        Intent intent = new Intent(ACTION_STOP_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mScanner = ScanManager.create(this);
        // Adapter state changes are system broadcasts, so they need a context registration. Start
        // and stop requests use the local manager, and one receiver handles both by action.
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_START_SCAN);
        filter.addAction(ACTION_STOP_SCAN);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }


    /**
     * Returns {@link Service#START_NOT_STICKY} for a null intent and on Android O and above.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null == intent) {
            return Service.START_NOT_STICKY;
        }
        //just for oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Service.START_NOT_STICKY;
        }


        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Checks run in order: a disabled adapter fails with code 1 even when no ids are set, and a
     * running scan or an empty set returns unchanged. Example: scanOutTime 10000 and duration
     * 30000 post noneDev at 10 s and a restart at 30 s; zero or negative values post nothing.
     */
    public void doScan() {
        if (!BleUtils.isEnable(this)) {
            mScanCallback.onFail(1);
            return;
        }
        if (isScanning) {
            return;
        }
        if (scanIds.isEmpty()) {
            return;
        }
        isScanning = true;
        mScanner.startScan(mScanCallback);
        ScanConfig config = ScanConfigManager.getInstance().getConfig();
        if (null == config) config = ScanConfig.builder().build();
        if (config.getScanOutTime() > 0) {
            mHandler.postDelayed(noneDev, config.getScanOutTime());
        }
        // Pending restart and start runnables are removed before a new restart is posted, so only
        // one cycle is pending at a time.
        mHandler.removeCallbacks(this.restartScanAction);
        mHandler.removeCallbacks(this.startScanAction);
        if (config.getDuration() > 0) {
            mHandler.postDelayed(this.restartScanAction, config.getDuration());
        }
    }

    /**
     * All three timers are cancelled before stopping, so none of them restarts the scan afterward.
     * The scanner stop runs even when no scan is active.
     */
    public void doStopScan() {
        mHandler.removeCallbacks(noneDev);
        mHandler.removeCallbacks(this.restartScanAction);
        mHandler.removeCallbacks(this.startScanAction);
        mScanner.stopScan(mScanCallback);
        isScanning = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            doStopScan();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }


    /**
     * Ends one scan window but leaves the id set as it is. With an interval of 5000 the scan
     * resumes through doScan 5 s later; with 0 it stays off until doScan is called again.
     */
    Runnable restartScanAction = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "重启扫描");
            mScanner.stopScan(mScanCallback);
            isScanning = false;
            ScanConfig config = ScanConfigManager.getInstance().getConfig();
            if (null == config) config = ScanConfig.builder().build();
            if (config.getInterval() > 0) {//间隔时间大于0时，间隔后重新开始扫描
                mHandler.postDelayed(startScanAction, config.getInterval());
            }
        }
    };

    Runnable startScanAction = new Runnable() {
        @Override
        public void run() {
            doScan();
        }
    };


    /**
     * Fires when scanOutTime passes without any onScan, as failure code 6, which reports
     * BLE_EXCEPTION_SCAN_NO_DEVICE and stops the scan for all ids.
     */
    private Runnable noneDev = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "不能扫描到任何设备");
            mScanCallback.onFail(6);
        }
    };
}
