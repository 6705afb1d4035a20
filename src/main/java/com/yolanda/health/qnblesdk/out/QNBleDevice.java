/*
 * Describes one scanned scale and how it is built from scan data. buildDevice parses raw
 * advertisement bytes into a ScanResult, keeps it only if ScaleBleUtils recognises it and
 * isMatchScale accepts it, then fills the fields through getBleDevice. A second getBleDevice fills
 * the object from just a model id and a MAC. In both paths the display name and measuring method
 * are looked up in the device table by modeId, so modeId must be set first. The Parcelable methods
 * write and read the eight fields in one fixed order.
 */
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.constant.QNInfoConst;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

public class QNBleDevice implements Parcelable {
    /**
     * Log tag for the messages written by buildDevice and isMatchScale.
     */
    private static final String TAG = "QNBleDevice";
    /**
     * 当前设备的mac地址
     */
    private String mac;

    /**
     * 获取当前设备的mac地址
     *
     * @return 当前设备的mac地址
     */
    public String getMac() {
        return mac;
    }

    /**
     * 设备的名字
     */
    private String name = "Scale";

    /**
     * 获取设备的名字
     *
     * @return 设备的名字
     */
    public String getName() {
        return name;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    /**
     * 当前设备的蓝牙广播名字
     */
    private String bluetoothName;

    public int getRssi() {
        return rssi;
    }

    /**
     * 当前设备的信号强度
     */
    private int rssi;

    public boolean isScreenOn() {
        return isScreenOn;
    }

    /**
     * 当前设备的屏幕状态
     */
    private boolean isScreenOn;

    public String getModeId() {
        return modeId;
    }

    /**
     * 当前设备的型号唯一码
     */
    private String modeId = "0000";

    /**
     * Package-private; the value comes from the device table entry for modeId and is not exposed
     * outside the package.
     */
    int getMethod() {
        return method;
    }

    /**
     * 当前设备的测量方法
     */
    private int method;

    /**
     * 设备的类型
     */
    private int deviceType = ScaleBleUtils.SCALE_TYPE_BLE;

    /**
     * 构建当前蓝牙设备对象
     *
     * @param scanResult 扫描的设备对象
     * @return 当前蓝牙设备对象
     */
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        // Overwrites every field of this instance and returns the same instance, so the caller
        // gets this object back rather than a new one.
        this.mac = scanResult.getMac();
        // modeId is decoded before the two table lookups below, which both key on it.
        this.modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        this.name = QNFileDataUtils.getTargetDeviceData(modeId).getModel();
        String local = scanResult.getDevice().getName();
        // Uses the system device name when it has one, and otherwise falls back to the local name
        // from the advertisement.
        this.bluetoothName = (local == null ? scanResult.getTruthLocalName() : local);
        this.rssi = scanResult.getRssi();
        this.isScreenOn = ScaleBleUtils.decodeState(scanResult.getScanRecord());
        this.method = QNFileDataUtils.getTargetDeviceData(modeId).getMethod();
        // Replaces the default SCALE_TYPE_BLE with the type detected from the scan.
        this.deviceType = ScaleBleUtils.checkScaleType(scanResult);
        return this;
    }

    /**
     * Package-private; until a getBleDevice call, the fields keep their defaults, for example name
     * "Scale" and modeId "0000".
     */
    QNBleDevice() {

    }

    /**
     * 构建蓝牙设备对象
     *
     * @param mode_id 设备型号
     * @param macAddr 蓝牙设备mac
     * @return 构建当前蓝牙设备对象
     */
    public QNBleDevice getBleDevice(String mode_id, String macAddr) {
        // Unlike the scan path, this leaves bluetoothName null, rssi 0, isScreenOn false and
        // deviceType at its default.
        this.mac = macAddr;
        this.modeId = mode_id;
        this.name = QNFileDataUtils.getTargetDeviceData(modeId).getModel();
        this.method = QNFileDataUtils.getTargetDeviceData(modeId).getMethod();
        return this;
    }

    /**
     * 构建蓝牙设备对象
     *
     * @param device     系统的蓝牙设备对象
     * @param rssi       当前设备的信号强度
     * @param scanRecord 扫描到的广播数据
     * @return 构建当前蓝牙设备对象
     */
    QNBleDevice buildDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // If the bytes cannot be parsed, the failure is logged and null is returned.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        if (record == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--scanRecord为null");
            return null;
        }
        QNLogUtils.log(TAG, "buildDevice--广播数据：" + QNLogUtils.byte2hex(scanRecord));
        ScanResult scanResult = new ScanResult(device, record, rssi);
        // Returns null unless both checks pass, so every caller must handle a null device.
        if (ScaleBleUtils.isQNScale(scanResult) && isMatchScale(scanResult)) {
            return getBleDevice(scanResult);
        }
        return null;
    }

    /**
     * 判断当前蓝牙设备对象是否是可连接的设备
     *
     * @param scanResult 扫描到的蓝牙对象
     * @return true：可连接，false：不可连接
     */
    public boolean isMatchScale(ScanResult scanResult) {
        // Outcomes: a model listed in the device table is always accepted. An unlisted model is
        // accepted only when connectOther is 1 and the local name is in QN_DEVICE_BLE_NAMES. For
        // example, an unlisted model with connectOther 0 is rejected by the second branch.
        String devName = scanResult.getLocalName();
        String defaultModel = ScaleBleUtils.decodeInternalModel(scanResult);
        boolean isQNDev = QNInfoConst.QN_DEVICE_BLE_NAMES.contains(devName);
        // Static shared flag; only the value 1 allows devices outside the table.
        boolean canConnectOther = QNFileDataUtils.connectOther == 1;
        boolean isContainModel = QNFileDataUtils.isContainModel(defaultModel);
        if (!isContainModel && canConnectOther && !isQNDev) {
            QNLogUtils.logAndWrite(TAG, "能连接其他设备，且扫描的设备不包含在设备信息表中，也不是公司的设备：" + devName + scanResult.getMac() + ";defaultModel:" + defaultModel);
            return false;
        }
        if (!canConnectOther && !isContainModel) {
            QNLogUtils.logAndWrite(TAG, "不能连接其他设备，且扫描的设备不包含在设备信息表中：" + scanResult.getMac() + ";defaultModel:" + defaultModel);
            return false;

        }
        return true;
    }

    /**
     * 获取设备的类型
     *
     * @return 设备的类型
     */
    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor, or the fields will
        // be shifted on restore.
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.bluetoothName);
        dest.writeInt(this.rssi);
        // The boolean is stored as byte 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.isScreenOn ? (byte) 1 : (byte) 0);
        dest.writeString(this.modeId);
        dest.writeInt(this.method);
        dest.writeInt(this.deviceType);
    }

    protected QNBleDevice(Parcel in) {
        this.mac = in.readString();
        this.name = in.readString();
        this.bluetoothName = in.readString();
        this.rssi = in.readInt();
        this.isScreenOn = in.readByte() != 0;
        this.modeId = in.readString();
        this.method = in.readInt();
        this.deviceType = in.readInt();
    }

    /**
     * Parcelable uses this to rebuild instances through the Parcel constructor.
     */
    public static final Creator<QNBleDevice> CREATOR = new Creator<QNBleDevice>() {
        @Override
        public QNBleDevice createFromParcel(Parcel source) {
            return new QNBleDevice(source);
        }

        @Override
        public QNBleDevice[] newArray(int size) {
            return new QNBleDevice[size];
        }
    };
}
