/*
 * Tests one scan result against an optional name and an optional address.
 */
package com.dravanex.qnble.scanner;

/**
 * Matches a device by name and/or address; a null part matches anything.
 */
public class ScanFilter {

    private final String deviceName;
    private final String deviceAddress;

    public ScanFilter(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    /**
     * The name is compared exactly against getLocalName; the address ignores case, so
     * "c8:0f:10:00:00:01" matches "C8:0F:10:00:00:01"; with both parts null every result matches.
     */
    public boolean matches(ScanResult scanResult) {
        return (deviceName == null || deviceName.equals(scanResult.getLocalName()))
                && (deviceAddress == null || deviceAddress.equalsIgnoreCase(scanResult.getMac()));
    }
}
