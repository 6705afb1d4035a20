package com.yolanda.health.qnblesdk.listener;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;
import com.yolanda.health.qnblesdk.out.QNUser;
import com.yolanda.health.qnblesdk.out.QNWiFiConfig;

import java.net.URI;
import java.util.Date;

/**
 * @apiNote SDK中所有与SDK交互的API
 */
public interface BaseBleApi {

    /**
     * 初始化SDK
     *
     * @param appId    APPID
     * @param ossUrl   后台接口url 必填
     * @param callback 参数错误回调 必填
     */
    void initSdk(String appId, URI ossUrl, QNResultCallback callback);

    /**
     * 初始化SDK
     *
     * @param appId    APPID
     * @param secret   APPSecret
     * @param callback 参数错误回调 必填
     */
    void initSdk(String appId, String secret, QNResultCallback callback);

    /**
     * 开始扫描
     *
     * @param callback 开始扫描的回调
     */
    void startBleDeviceDiscovery(QNResultCallback callback);

    /**
     * 设置监听搜索
     *
     * @param listener 对应的监听回调
     */
    void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener);

    /**
     * 停止扫描
     *
     * @param callback 停止扫描的回调
     */
    void stopBleDeviceDiscovery(QNResultCallback callback);

    /**
     * 连接设备
     *
     * @param device   蓝牙设备对象
     * @param user     用户信息对象
     * @param callback 回调
     */
    void connectDevice(QNBleDevice device, QNUser user, QNResultCallback callback);

    /**
     * 连接设备并配置WiFi
     *
     * @param device     蓝牙设备对象
     * @param user       用户信息对象
     * @param wifiConfig WiFi配置
     * @param callback   回调
     */
    void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback);

    /**
     * 根据设备mac断开设备连接
     *
     * @param deviceMac 断开连接
     * @param callback  回调
     */
    void disconnectDevice(String deviceMac, QNResultCallback callback);

    /**
     * 根据device对象断开设备连接
     *
     * @param device   设备
     * @param callback 回调
     */
    void disconnectDevice(QNBleDevice device, QNResultCallback callback);

    /**
     * 设置设备连接状态监听
     *
     * @param listener 设备状态回调
     */
    void setBleConnectionChangeListener(QNBleConnectionChangeListener listener);

    /**
     * 设置测量结果回调
     *
     * @param listener 监听回调
     */
    void setDataListener(QNDataListener listener);

    /**
     * 获取当前配置
     *
     * @return 当前配置
     */
    QNConfig getConfig();

    /**
     * 将传入的体重数值转换为目标单位对应数值
     *
     * @param oldWeight      原始体重
     * @param current_unit 原始体重的单位
     * @return 转换后的体重
     */
    String convertWeightWithTargetUnit(double oldWeight, int current_unit);

    QNUser buildUser(@NonNull String user_custom_id, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback);

    /**
     * Same as above plus bodyFatTarget; being a primitive double it always carries a value and is
     * never null.
     */
    QNUser buildUser(@NonNull String user_custom_id, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double bodyFatTarget, @NonNull QNResultCallback callback);

    QNUser buildUser(String user_custom_id, int height, String gender, Date birthday, int athleteType, QNResultCallback callback);

    QNUser buildUser(String user_custom_id, int height, String gender, Date birthday, @NonNull UserShape userShape, @NonNull UserGoal userGoal, QNResultCallback callback);

    /**
     * Shortest overload: only id, height, gender and birthday describe the user.
     */
    QNUser buildUser(String userId, int height, String gender, Date birthday, QNResultCallback callback);

    /**
     * Builds a device object from one raw scan: the system device, its signal strength and the raw
     * advertising bytes.
     */
    QNBleDevice buildDevice(BluetoothDevice device, int rssi, byte[] scanRecord, QNResultCallback callback);

    void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback);

}
