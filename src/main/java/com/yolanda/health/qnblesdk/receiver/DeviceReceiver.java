/*
 * Filters scan broadcasts down to matching scale devices, reports them to a discovery listener and
 * tracks the scan lifecycle with an optional auto-stop timer. A start broadcast carrying this
 * SDK's scan id clears the cache, turns on device handling and schedules stopAction after the
 * configured duration. Device-appear broadcasts are handled only while scanning; the config
 * decides whether repeat MACs are reported again and whether only screen-on devices count. Stop
 * and fail broadcasts clear the cache and cancel the timer, and stopScan asks the scan service to
 * stop.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.config.QNConfigManager;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNBleDeviceManager;
import com.yolanda.health.qnblesdk.out.QNConfig;

import java.util.ArrayList;
import java.util.List;

public class DeviceReceiver extends BroadcastReceiver {
    private static final String TAG = "DeviceReceiver";
    private Context mContext;

    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener deviceListener, @NonNull Handler handler,
                          @NonNull Context context) {
        mDeviceListener = deviceListener;
        mHandler = handler;
        mContext = context;
        // The config is read once here, so later config changes are not seen; while it is null,
        // device-appear broadcasts return after logging.
        mQNConfig = QNConfigManager.getInstance().getQNConfig();

    }

    /**
     * Gate for device-appear broadcasts: set by a start broadcast, cleared by a stop or fail
     * broadcast.
     */
    private boolean isScanning;
    /**
     * Devices seen in the current scan, matched by MAC through indexOf; emptied on start, stop and
     * fail.
     */
    private List<QNBleDevice> mDevices = new ArrayList<>();
    private QNBleDeviceDiscoveryListener mDeviceListener;
    private Handler mHandler;
    private QNConfig mQNConfig;

    /**
     * Posted on a start broadcast after the scan duration; removed by stop, fail and stopScan.
     */
    private Runnable stopAction = new Runnable() {
        @Override
        public void run() {
            //到时间停止扫描
            stopScan();
        }
    };

    public boolean isScanning() {
        return isScanning;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "action_device_appear": {
                if (!isScanning) {
                    return;
                }
                ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                if (scanResult == null) {
                    QNLogUtils.logAndWrite(TAG, "mDeviceReceiver--scanResult==null");
                    return;
                }
                // A fresh device is used only as a matcher; getBleDevice builds the device that
                // gets reported.
                QNBleDevice device = QNBleDeviceManager.getInstance().createDevice();
                if (ScaleBleUtils.isQNScale(scanResult) && device.isMatchScale(scanResult)) {
                    //匹配则为有用设备
                    device = device.getBleDevice(scanResult);
                    // -1 means this MAC has not been cached during the current scan.
                    int index = indexOf(device);
                    if (mQNConfig == null) {
                        QNLogUtils.logAndWrite(TAG, "mDeviceReceiver--mQNConfig==null");
                        return;
                    }
                    // With duplicates allowed, every matching advertisement is reported and
                    // replaces the cached entry for its MAC; without them only the first per MAC
                    // is reported, so a scale that advertises five times gives five callbacks or
                    // one.
                    if (mQNConfig.isAllowDuplicates()) {
                        if (mQNConfig.isOnlyScreenOn()) {
                            if (device.isScreenOn()) {
                                //开屏设备
                                cacheDev(device, index);
                                mDeviceListener.onDeviceDiscover(device);
                            }
                        } else {
                            //不仅是开屏设备都扫描
                            cacheDev(device, index);
                            mDeviceListener.onDeviceDiscover(device);
                        }
                    } else {
                        // A device rejected by the screen-on rule is not cached, so a later
                        // advertisement from the same MAC with the screen on can still be reported
                        // once.
                        if (index == -1) {
                            //允许不重复
                            if (mQNConfig.isOnlyScreenOn()) {
                                //开屏
                                if (device.isScreenOn()) {
                                    //开屏设备
                                    cacheDev(device, index);
                                    mDeviceListener.onDeviceDiscover(device);
                                }
                            } else {
                                //不仅是开屏设备都扫描
                                cacheDev(device, index);
                                mDeviceListener.onDeviceDiscover(device);
                            }

                        }
                    }
                }

                break;
            }
            case "action_start_scan": {
                String scanTag = intent.getStringExtra("extra_scan_id");
                // Start broadcasts from other scan ids are ignored.
                if (scanTag != null && scanTag.equals("qn-sdk-scan")) {
                    isScanning = true;
                    mDevices.clear();
                    mDeviceListener.onStartScan();
                    // Removing the pending stop first makes a repeated start restart the timer
                    // instead of adding a second one.
                    mHandler.removeCallbacks(stopAction);

                    int duration = mQNConfig.getDuration();
                    // a non-zero scan duration is at least 3000 ms
                    if (duration != 0) {
                        if (duration < 3000) {
                            duration = 3000;
                        }
                    }
                    // A duration of 0 schedules no auto-stop; for example 1500 becomes 3000 and
                    // 10000 stays 10000.
                    if (duration != 0) {
                        mHandler.postDelayed(stopAction, duration);
                    }
                    QNLogUtils.log(TAG, "开始扫描，清除设备缓存");
                }
                break;
            }
            case "action_stop_scan": {
                String scanTag = intent.getStringExtra("extra_scan_id");
                if (scanTag != null && scanTag.equals("qn-sdk-scan")) {
                    mDevices.clear();
                    mDeviceListener.onStopScan();
                    isScanning = false;
                    mHandler.removeCallbacks(stopAction);
                    QNLogUtils.log(TAG, "停止扫描，清除设备缓存");
                }
                break;
            }
            case "action_scan_fail": {
                // Scan failure is handled whatever the scan id; the fail type defaults to 0 when
                // the extra is missing.
                isScanning = false;
                mDevices.clear();
                int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                mDeviceListener.onScanFail(failType);
                mHandler.removeCallbacks(stopAction);
                QNLogUtils.companyLog(TAG, "ACTION_SCAN_FAIL:" + failType);
                break;
            }
        }
    }

    /**
     * Only asks the scan service to stop; isScanning and the cache are reset when the stop
     * broadcast with this id reaches onReceive.
     */
    public void stopScan() {
        BleScanService.stopScan(mContext, "qn-sdk-scan");
        mHandler.removeCallbacks(stopAction);
    }


    /**
     * Linear search by MAC, returning -1 when no cached device matches.
     */
    private int indexOf(QNBleDevice device) {
        for (int i = 0; i < mDevices.size(); i++) {
            QNBleDevice dev = mDevices.get(i);
            if (dev.getMac().equals(device.getMac())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An existing entry is replaced in place, keeping the order of first discovery; a new one is
     * appended.
     */
    private void cacheDev(QNBleDevice device, int index) {
        if (index > -1) {
            mDevices.set(index, device);
        } else {
            mDevices.add(device);
        }
    }
}
