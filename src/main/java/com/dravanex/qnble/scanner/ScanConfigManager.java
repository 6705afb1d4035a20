/*
 * One instance for the whole process, holding the last scan config set, which every reader shares.
 */
package com.dravanex.qnble.scanner;

public class ScanConfigManager {

    private static final ScanConfigManager INSTANCE = new ScanConfigManager();

    private ScanConfig config;

    public static ScanConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null until set; BleScanService then takes the builder's defaults.
     */
    public ScanConfig getConfig() {
        return config;
    }

    public void setConfig(ScanConfig config) {
        this.config = config;
    }
}
