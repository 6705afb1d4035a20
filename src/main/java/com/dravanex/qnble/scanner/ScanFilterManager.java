/*
 * One instance for the whole process, holding the scan filters, with a helper that tests a result
 * against a list of filters.
 */
package com.dravanex.qnble.scanner;

import java.util.List;

public class ScanFilterManager {

    private static final ScanFilterManager INSTANCE = new ScanFilterManager();

    private List<ScanFilter> filters;

    public static ScanFilterManager getInstance() {
        return INSTANCE;
    }

    public List<ScanFilter> getFilters() {
        return filters;
    }

    /**
     * Null or empty lets every result through.
     */
    public void setFilters(List<ScanFilter> filters) {
        this.filters = filters;
    }

    /**
     * True when any of the filters matches the result.
     */
    public boolean matchFilter(List<ScanFilter> filters, ScanResult scanResult) {
        // An empty list gives false and a null list throws, so a caller must treat null or empty
        // as letting everything through before calling this.
        for (ScanFilter filter : filters) {
            if (filter.matches(scanResult)) {
                return true;
            }
        }
        return false;
    }
}
