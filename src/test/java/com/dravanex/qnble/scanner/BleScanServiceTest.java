/*
 * Tests BleScanService through its static start and stop calls and the shadow adapter. One LE scan
 * is shared by all caller ids, advertisements pass through ScanFilterManager's filters before
 * being broadcast, and ScanConfig timing stops and restarts the scan. Failures go out both as
 * ACTION_SCAN_FAIL and as check-exception broadcasts. Each test creates the service first, then
 * drives it with ScaleStandIn advertisements and main-looper idling.
 */
package com.dravanex.qnble.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.dravanex.SdkTestBase;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.stubs.ScaleStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Collections;
import java.util.List;

public class BleScanServiceTest extends SdkTestBase {

    private final String mac = "C8:00:00:00:00:01";

    private ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    @Test
    public void oneScanServesAllIdsAndForwardsWhatTheFiltersLetThrough() {
        createScanService();
        List<Intent> appeared = listen(BleScanService.ACTION_DEVICE_APPEAR);
        BleScanService.startScan(context, "a");
        BleScanService.startScan(context, "b");
        idle();
        // Two ids are scanning, but only a single LE callback is registered.
        assertEquals(1, adapter().getLeScanCallbacks().size());

        ScaleStandIn scale = new ScaleStandIn(mac, "QN-Scale", "0001", true, 100);
        scale.advertise(-60);
        idle();
        assertEquals(1, appeared.size());
        ScanResult result = appeared.get(0).getParcelableExtra(BleScanService.EXTRA_DEVICE_APPEAR);
        assertEquals(mac, result.getMac());
        assertEquals("QN-Scale", result.getLocalName());
        assertEquals(-60, result.getRssi());

        // A filter for another address blocks the -60 advertisement. The next filter matches both
        // name and address, so only the -61 advertisement adds to the count.
        ScanFilterManager.getInstance().setFilters(Collections.singletonList(new ScanFilter(null, "C8:00:00:00:00:99")));
        scale.advertise(-60);
        ScanFilterManager.getInstance().setFilters(Collections.singletonList(new ScanFilter("QN-Scale", mac)));
        scale.advertise(-61);
        idle();
        assertEquals(2, appeared.size());

        BleScanService.stopScan(context, "a");
        idle();
        // The scan stays registered until the last id has stopped.
        assertEquals(1, adapter().getLeScanCallbacks().size());
        BleScanService.stopScan(context, "b");
        idle();
        assertEquals(0, adapter().getLeScanCallbacks().size());
    }

    @Test
    public void scanWindowsRestartAfterTheirInterval() {
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().setDuration(10000).setInterval(2000).build());
        createScanService();
        BleScanService.startScan(context, "a");
        idle();
        assertEquals(1, adapter().getLeScanCallbacks().size());
        // After the 10000 ms duration the scan is off, and after the further 2000 ms interval it
        // is on again.
        idleFor(10000);
        assertEquals(0, adapter().getLeScanCallbacks().size());
        idleFor(2000);
        assertEquals(1, adapter().getLeScanCallbacks().size());
    }

    @Test
    public void aScanCutByTheAdapterGoingOffResumesWhenItIsBackOn() {
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().setScanOutTime(5000).build());
        createScanService();
        List<Intent> fails = listen(BleScanService.ACTION_SCAN_FAIL);
        BleScanService.startScan(context, "a");
        idle();
        adapter().setEnabled(false);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The 5000 ms scan timeout passes while the adapter is off, yet no failure is broadcast.
        idleFor(5000);
        assertEquals(0, fails.size());

        adapter().setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Within 1500 ms of the adapter coming back on, the scan is registered again.
        idleFor(1500);
        assertEquals(1, adapter().getLeScanCallbacks().size());
    }

    @Test
    public void failuresAreReportedWithTheirCodes() {
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().setScanOutTime(5000).build());
        createScanService();
        List<Intent> fails = listen(BleScanService.ACTION_SCAN_FAIL);
        List<Intent> checks = listen(CheckException.ACTION_BLE_CHECK_EXCEPTION);

        BleScanService.startScan(context, "a");
        idleFor(5000);
        // With no advertisement before the timeout, fail type 6 arrives together with the
        // no-device check code, and the scan is removed.
        assertEquals(6, fails.get(0).getIntExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, 0));
        assertEquals(CheckException.BLE_EXCEPTION_SCAN_NO_DEVICE, checks.get(0).getIntExtra(CheckException.EXTRA_BLE_CHECK_CODE, 0));
        assertEquals(0, adapter().getLeScanCallbacks().size());

        adapter().setEnabled(false);
        BleScanService.startScan(context, "a");
        idle();
        // Starting with the adapter off gives fail type 1 together with the closed-status check
        // code.
        assertEquals(1, fails.get(1).getIntExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, 0));
        assertEquals(CheckException.BLE_EXCEPTION_STATUS_CLOSE, checks.get(1).getIntExtra(CheckException.EXTRA_BLE_CHECK_CODE, 0));

        adapter().setEnabled(true);
        BleScanService.startScan(context, "a");
        idle();
        // A Band-7 advertisement is seen but is not a company device, and this is reported when
        // the scan stops.
        new ScaleStandIn(mac, "Band-7", "0001", true, 100).advertise(-70);
        BleScanService.stopScan(context, "a");
        idle();
        assertEquals(CheckException.BLE_EXCEPTION_SCAN_BROADCAST_NO_COMPANY_DEVICE, checks.get(2).getIntExtra(CheckException.EXTRA_BLE_CHECK_CODE, 0));
    }
}
