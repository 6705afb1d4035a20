/*
 * One advertisement: the device, its parsed record and the signal strength. When parcelled, the
 * record travels as its raw bytes and is parsed again on reading, so a record is rebuilt rather
 * than copied field by field.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One advertisement of one device, as the scan saw it.
 */
public class ScanResult implements Parcelable {

    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        // getMac, getLocalName and toString call the device, so they need a non-null device.
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    /**
     * The name in the advertisement itself, may be null.
     */
    public String getTruthLocalName() {
        return scanRecord == null ? null : scanRecord.getDeviceName();
    }

    /**
     * The advertised name, or the system device name where the advertisement has none.
     */
    public String getLocalName() {
        // With an advertised name "QN-Scale" that name is returned; with no record, or a record
        // without a name, it falls back to the system's name for the device, which may be null
        // too.
        String name = getTruthLocalName();
        return name != null ? name : device.getName();
    }

    @Override
    public String toString() {
        return getMac() + " " + getLocalName() + " rssi:" + rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, device, record bytes, then rssi, must match the read order of the
        // Parcel constructor; a null record is written as a null array, and parseFromBytes(null)
        // gives null back.
        dest.writeParcelable(device, flags);
        dest.writeByteArray(scanRecord == null ? null : scanRecord.getBytes());
        dest.writeInt(rssi);
    }

    protected ScanResult(Parcel in) {
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.scanRecord = ScanRecord.parseFromBytes(in.createByteArray());
        this.rssi = in.readInt();
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel source) {
            return new ScanResult(source);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}
