/*
 * Parses a raw advertisement in one pass, keeping only the device name and the manufacturer data,
 * and keeps the original bytes so a ScanResult can parcel them and parse them again.
 */
package com.dravanex.qnble.scanner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The advertising structures of a BLE advertisement: each is a length byte, then a type byte and
 * length - 1 bytes of data; a length of 0 ends the list (the rest is padding).
 */
public class ScanRecord {

    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_COMPLETE_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    private final byte[] bytes;
    private String deviceName;
    private byte[] manufacturerSpecificData;

    private ScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @return null where the bytes are missing or a structure runs past their end
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        ScanRecord record = new ScanRecord(scanRecord);
        int pos = 0;
        while (pos < scanRecord.length) {
            // The length byte is read unsigned, so 0x80 to 0xFF count as 128 to 255; it counts the
            // type byte plus the data.
            int length = scanRecord[pos++] & 0xFF;
            if (length == 0) {
                break;
            }
            // pos now points at the type byte and the structure fills pos to pos + length - 1. For
            // the bytes 03 09 41 42: length 3, pos 1, and 1 + 3 = 4 fits; the type is 09, the data
            // "AB" is bytes 2 to 3, pos becomes 4 and the loop ends.
            if (pos + length > scanRecord.length) {
                return null;
            }
            int type = scanRecord[pos] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, pos + 1, pos + length);
            // A complete name always replaces what is there, a short name is taken only while
            // there is no name yet, and later manufacturer data replaces earlier data.
            if (type == TYPE_COMPLETE_NAME || (type == TYPE_SHORT_NAME && record.deviceName == null)) {
                record.deviceName = new String(data, StandardCharsets.UTF_8);
            } else if (type == TYPE_MANUFACTURER_DATA) {
                record.manufacturerSpecificData = data;
            }
            pos += length;
        }
        return record;
    }

    /**
     * The advertised local name, null where there is none.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The manufacturer-specific data, its 2-byte company id (little-endian) first; null where
     * there is none.
     */
    public byte[] getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
