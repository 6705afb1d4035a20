/*
 * Shared Robolectric setup for the SDK tests. Before each test it turns on the shadow Bluetooth
 * adapter and the LE feature, wipes the SDK singletons and static managers by reflection, and
 * resets the config fields the tests change. Subclasses record result codes through callback and
 * codes, capture local broadcasts with listen, and run the main looper with idle or idleFor, which
 * is where posted work and broadcasts are delivered.
 */
package com.dravanex;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanFilterManager;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.yolanda.health.qnblesdk.config.QNConfigManager;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.out.QNBleApi;
import com.yolanda.health.qnblesdk.out.QNConfig;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for every test: Bluetooth LE on, and the SDK's singletons as a new process has
 * them (Robolectric keeps statics from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final int OK = CheckStatus.OK.getCode();
    protected static final int ILLEGAL = CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode();

    protected Context context;
    /**
     * The codes that {@link #callback} was answered with.
     */
    protected final List<Integer> codes = new ArrayList<>();
    /**
     * Each answer is appended to codes in arrival order, and the tests compare the whole list.
     */
    protected final QNResultCallback callback = (code, msg) -> codes.add(code);

    @Before
    public void setUpHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Clearing the manager's singleton drops receivers registered by earlier tests, so their
        // lists stop filling.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(QNBleApi.class, "instance");
        // With fileData null, no model is known until something calls loadFileData again.
        clearStatic(QNFileDataUtils.class, "fileData");
        // Set directly because the field is a primitive int, and Field.set with null would throw
        // on it.
        QNFileDataUtils.connectOther = 0;
        ScanFilterManager.getInstance().setFilters(null);
        ScanConfigManager.getInstance().setConfig(null);
        ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
        DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        // The config object survives between tests, so every field a test may change is put back
        // here.
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        config.setOnlyScreenOn(false);
        config.setAllowDuplicates(false);
        config.setDuration(0);
        config.setUnit(0);
    }

    private static void clearStatic(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // Works only on static, non-final fields. A wrong name throws NoSuchFieldException and
        // fails the setup.
        f.set(null, null);
    }

    /**
     * What the host does when the SDK starts the scan service.
     */
    protected BleScanService createScanService() {
        return Robolectric.buildService(BleScanService.class).create().get();
    }

    /**
     * The intents of these actions that LocalBroadcastManager delivers from now on.
     */
    protected List<Intent> listen(String... actions) {
        // The returned list fills as intents are delivered on the main looper, so read it only
        // after idling.
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    /**
     * The object as an Intent or a Bundle carries it.
     */
    protected static <T> T roundTrip(Parcelable object, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; without this rewind the creator would read past
        // the data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    protected static void idle() {
        // Runs the tasks that are due now without moving the clock; idleFor moves the clock and
        // runs whatever falls due on the way.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
