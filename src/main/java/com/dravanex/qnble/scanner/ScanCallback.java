/*
 * Receives the shared scan's results one advertisement at a time, or a failure code.
 */
package com.dravanex.qnble.scanner;

public interface ScanCallback {

    void onScan(ScanResult scanResult);

    /**
     * @param errorCode 1 adapter off, 2 and 4 not supported, 5 location off, 6 nothing found
     */
    void onFail(int errorCode);
}
