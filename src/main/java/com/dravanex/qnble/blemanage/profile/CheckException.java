/*
 * Defines integer codes for Bluetooth check failures and sends one as a local broadcast. The codes
 * are grouped by tens: 1200s for adapter and system state, 1210s for scanning, 1220s for
 * connecting and 1230s for measuring. sendCheckException logs the code, then posts an intent for
 * ACTION_BLE_CHECK_EXCEPTION with the code under EXTRA_BLE_CHECK_CODE. Only receivers registered
 * with the local broadcast manager in the same process get it.
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

public class CheckException {


    public static final String ACTION_BLE_CHECK_EXCEPTION = "ACTION_BLE_CHECK_EXCEPTION";//异常
    public static final String EXTRA_BLE_CHECK_CODE = "EXTRA_BLE_CHECK_CODE";//异常代码



    public static final int BLE_EXCEPTION_STATUS_CLOSE = 1200;//蓝牙开关关闭
    public static final int BLE_EXCEPTION_PERMISSION_LOCATION_NOT_OPEN = 1202;//定位(位置)系统开关未打开
    public static final int BLE_EXCEPTION_PERMISSION_PHONE_NOT_SUPPORT = 1203;//手机系统不支持蓝牙

    public static final int BLE_EXCEPTION_SCAN_NO_DEVICE = 1210;//没有搜索到设备
    public static final int BLE_EXCEPTION_SCAN_BROADCAST_NO_COMPANY_DEVICE = 1211;//广播中没有本公司的设备
    public static final int BLE_EXCEPTION_SCAN_BROADCAST_DATA = 1212;//广播数据异常
    public static final int BLE_EXCEPTION_SCAN_BROADCAST_DATA_UNBIND = 1213;//广播数据未绑定

    public static final int BLE_EXCEPTION_CONNECT_TIMEOUT = 1220;//连接超时
    public static final int BLE_EXCEPTION_CONNECT_ERROR = 1221;//连接错误
    public static final int BLE_EXCEPTION_CONNECT_SERVICE_ERROR = 1222;//连接服务错误
    public static final int BLE_EXCEPTION_CONNECT_CHARACTERISTICS_ERROR = 1223;//特征值错误

    public static final int BLE_EXCEPTION_MEASURE_NO_DATA_RECIEVE = 1230;//没有收到测量数据
    public static final int BLE_EXCEPTION_MEASURE_HARDWARE_DATA_EXCEPTION = 1231;//硬件数据异常
    public static final int BLE_EXCEPTION_MEASURE_NOT_MEASURED_IMPEDANCE = 1232;//未测试阻抗
    public static final int BLE_EXCEPTION_MEASURE_MEASURED_NOT_IMPEDANCE = 1233;//测量结束无阻抗


    /**
     * Receivers read the code with getIntExtra on EXTRA_BLE_CHECK_CODE. The value is not checked
     * against the constants, so any int is sent as given. LocalBroadcastManager delivers
     * asynchronously on the main thread.
     */
    public static void sendCheckException(Context context, int code) {
        QNLogUtils.logAndWrite("CheckException", "CheckException code:" + code);
        Intent intent = new Intent(ACTION_BLE_CHECK_EXCEPTION);
        intent.putExtra(EXTRA_BLE_CHECK_CODE, code);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }



}
