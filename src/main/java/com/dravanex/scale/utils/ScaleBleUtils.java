/*
 * Decodes a scale's manufacturer data from a BLE scan record. Every public method passes the
 * record through scaleData, which returns the bytes only when they are long enough and carry the
 * 0xFF 0xFF company id. Otherwise each method falls back to a fixed default.
 */
package com.dravanex.scale.utils;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;

/**
 * Reads a scale's own advertisement. A scale advertises manufacturer-specific data (AD type 0xFF)
 * of at least 6 bytes:
 * <pre>
 *   [0..1] company id 0xFFFF (little-endian)
 *   [2..3] model id, big-endian, written as 4 hex digits ("0001")
 *   [4]    state flags, bit 0: screen on
 *   [5]    scale type: 100 BLE scale, 120 dual-mode (WiFi + BLE) scale
 * </pre>
 * An advertisement without it is not a scale of ours.
 */
public class ScaleBleUtils {

    public static final int SCALE_TYPE_BLE = 100;
    public static final int SCALE_TYPE_WIFI_BLE = 120;

    /**
     * Null means there is no record, no manufacturer data, fewer than 6 bytes or another company
     * id. The masks compare bytes as unsigned because Java bytes are signed.
     */
    private static byte[] scaleData(ScanRecord record) {
        byte[] data = record == null ? null : record.getManufacturerSpecificData();
        if (data == null || data.length < 6 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xFF) {
            return null;
        }
        return data;
    }

    public static boolean isQNScale(ScanResult scanResult) {
        // A null record counts as not a scale, but the ScanResult itself must not be null.
        return scaleData(scanResult.getScanRecord()) != null;
    }

    /**
     * The model id, 4 hex digits; "0000" where the advertisement is not a scale's.
     */
    public static String decodeInternalModel(ScanResult scanResult) {
        byte[] data = scaleData(scanResult.getScanRecord());
        // Each byte is masked to 0..255 before %02X, so 0x00 0x01 gives "0001" and a negative byte
        // does not print as FFFFFFxx.
        return data == null ? "0000" : String.format("%02X%02X", data[2] & 0xFF, data[3] & 0xFF);
    }

    /**
     * True when the scale's screen is on.
     */
    public static boolean decodeState(ScanRecord scanRecord) {
        byte[] data = scaleData(scanRecord);
        // Only bit 0 is read; the other flag bits are ignored.
        return data != null && (data[4] & 0x01) != 0;
    }

    /**
     * The scale type, {@link #SCALE_TYPE_BLE} where the advertisement is not a scale's.
     */
    public static int checkScaleType(ScanResult scanResult) {
        byte[] data = scaleData(scanResult.getScanRecord());
        // Any byte value from 0 to 255 is returned as it is, not only 100 or 120.
        return data == null ? SCALE_TYPE_BLE : data[5] & 0xFF;
    }
}
