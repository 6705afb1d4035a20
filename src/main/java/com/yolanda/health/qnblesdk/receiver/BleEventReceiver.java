/*
 * Turns broadcasts from the BLE service into callbacks on a connection-change listener for one
 * bound device, and records a status number that getCurStatus returns. The setters must supply the
 * current device first, because while it is null every broadcast is only logged and dropped. Each
 * handled broadcast resets the status to 0 and then sets it from the action and, for
 * connection-state broadcasts, from the state code in the extra. When a connected state arrives
 * and both a WiFi config and the shared double decoder adapter exist, the WiFi ssid and password
 * are sent 2000 ms later through a main-looper handler.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNWiFiConfig;

public class BleEventReceiver extends BroadcastReceiver {

    /**
     * WiFi settings pushed to the device after it connects; while null, no WiFi send is scheduled.
     */
    private QNWiFiConfig mQnWiFiConfig;

    private static final String TAG = "BleEventReceiver";

    public void setmConnectListener(QNBleConnectionChangeListener mConnectListener) {
        this.mConnectListener = mConnectListener;
    }

    /**
     * Bound to the main looper, so the delayed WiFi send runs on the main thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Delay in milliseconds between the connected callback and the WiFi send.
     */
    private final long DELAYTIME = 2000;

    private QNBleConnectionChangeListener mConnectListener;

    public void setCurDevice(QNBleDevice mCurDevice) {
        this.mCurDevice = mCurDevice;
    }

    public void setmQnWiFiConfig(QNWiFiConfig mQnWiFiConfig) {
        this.mQnWiFiConfig = mQnWiFiConfig;
    }

    /**
     * Device passed to every listener callback; while null, onReceive only logs and returns.
     */
    private QNBleDevice mCurDevice;
    /**
     * Status number derived from the most recent handled broadcast; 0 until one arrives.
     */
    private int curStatus;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored and leaves the previous status untouched.
        if (intent != null) {
            if (mCurDevice == null) {
                QNLogUtils.logAndWrite(TAG, "当前绑定的设备为null");
                return;
            }
            // Reset before dispatch, so any action or state code not matched below reads back as
            // 0.
            curStatus = 0;
            switch (intent.getAction()) {
                case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                    // connection state codes as reported by the BLE service
                    int bleState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                    // State code 1 gives status 1, onConnected and the WiFi send; codes 5 to 9
                    // give status 1 and pass the same code to onScaleStateChange; codes 20, 22 and
                    // 21 become 10, 11 and 12 for both the status and the callback; -1 calls
                    // onDisconnecting and 0 calls onDisconnected.
                    switch (bleState) {
                        case -1:
                            curStatus = 0;
                            if (null != mConnectListener) {
                                mConnectListener.onDisconnecting(mCurDevice);
                            }
                            break;
                        case 2:
                            curStatus = 2;
                            if (null != mConnectListener) {
                                mConnectListener.onConnecting(mCurDevice);
                            }
                            break;
                        case 1:
                            curStatus = 1;
                            if (null != mConnectListener) {
                                mConnectListener.onConnected(mCurDevice);
                            }
                            // The adapter is looked up at connection time, and the send is
                            // scheduled only if it and the WiFi config are both present at this
                            // moment.
                            DoubleDecoderAdapter doubleDecoderAdapter = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
                            if (null != doubleDecoderAdapter && null != mQnWiFiConfig) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The ssid and password are read from the field when the
                                        // runnable runs, 2000 ms after the connect, not when it
                                        // was scheduled.
                                        doubleDecoderAdapter.sendWIFIInfo(mQnWiFiConfig.getSsid(), mQnWiFiConfig.getPwd(), 3, 4);
                                    }
                                }, DELAYTIME);
                            }
                            break;
                        case 3:
                            if (null != mConnectListener) {
                                curStatus = 3;
                                mConnectListener.onDisconnecting(mCurDevice);
                            }
                            break;
                        case 0:
                            if (null != mConnectListener) {
                                curStatus = 0;
                                mConnectListener.onDisconnected(mCurDevice);
                            }
                            break;
                        case 5:
                            curStatus = 1;
                            if (null != mConnectListener) {
                                mConnectListener.onScaleStateChange(mCurDevice, 5);
                            }
                            break;
                        case 6:
                            curStatus = 1;
                            if (null != mConnectListener) {
                                mConnectListener.onScaleStateChange(mCurDevice, 6);
                            }
                            break;
                        case 7:
                            curStatus = 1;
                            if (null != mConnectListener) {
                                mConnectListener.onScaleStateChange(mCurDevice, 7);
                            }
                            break;
                        case 8:
                            curStatus = 1;
                            if (null != mConnectListener) {
                                mConnectListener.onScaleStateChange(mCurDevice, 8);
                            }
                            break;
                        case 9:
                            curStatus = 1;
                            if (null != mConnectListener) {
                                mConnectListener.onScaleStateChange(mCurDevice, 9);
                            }
                            break;
                        case 20:
                            curStatus = 10;
                            if (null != mConnectListener) {
                                mConnectListener.onScaleStateChange(mCurDevice, 10);
                            }
                            break;
                        case 22:
                            curStatus = 11;
                            if (null != mConnectListener) {
                                mConnectListener.onScaleStateChange(mCurDevice, 11);
                            }
                            break;
                        case 21:
                            curStatus = 12;
                            if (null != mConnectListener) {
                                mConnectListener.onScaleStateChange(mCurDevice, 12);
                            }
                            break;
                    }

                    break;
                // Service discovery sets status 2, the same value as connection state code 2.
                case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                    curStatus = 2;
                    if (null != mConnectListener) {
                        mConnectListener.onServiceSearchComplete(mCurDevice);
                    }
                    break;
                // The error code defaults to 0 when the extra is missing and is passed unchanged
                // to onConnectError.
                case "com.dravanex.ble.BROADCAST_ERROR":
                    curStatus = 3;
                    int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                    String msg = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                    QNLogUtils.log(TAG, "出现蓝牙错误: " + errorCode + ";msg:" + msg);
                    if (null != mConnectListener) {
                        mConnectListener.onConnectError(mCurDevice, errorCode);
                    }
                    break;
                // Adapter state changes are matched but only leave the status at 0.
                case "android.bluetooth.adapter.action.STATE_CHANGED":
                    break;
                // Device ready sets status 1 without notifying the listener.
                case "com.dravanex.ble.DEVICE_READY":
                    curStatus = 1;
                    break;
                // A timeout is reported with the SDK's connect-overtime code rather than an extra,
                // and the status stays 0.
                case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
                    QNLogUtils.log(TAG, "出现连接超时错误");
                    if (null != mConnectListener) {
                        mConnectListener.onConnectError(mCurDevice, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                    }
                    break;
            }


        }
    }

    public int getCurStatus() {
        return curStatus;
    }

}
