/*
 * Ties the SDK together behind one application-wide instance. initSdk stores the credentials,
 * loads the device table and starts the scan service. Discovery registers a DeviceReceiver for the
 * scan service's broadcasts. connect opens a single BleConnection and a ScaleDecoder, whose
 * results reach the QNDataListener on the main thread as QNScaleData. Connection events go through
 * a BleEventReceiver registered for the instance's whole life, which is given the current device
 * on each connect. Every call answers its callback synchronously except registerWiFiBleDevice.
 */
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.blemanage.BleConnection;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.ScaleDecoder;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.config.QNConfigManager;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNInfoConst;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.listener.BaseBleApi;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.receiver.BleEventReceiver;
import com.yolanda.health.qnblesdk.receiver.DeviceReceiver;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

/**
 * The SDK's entry, one for the application: {@code QNBleApi.getInstance(context)}. Answers go to the
 * QNResultCallback with a CheckStatus code and message.
 */
public class QNBleApi implements BaseBleApi {
    /**
     * This tag is used when a backend failure is logged through QNLogUtils.
     */
    private static final String TAG = "QNBleApi";
    /**
     * This id is passed to BleScanService.startScan for this SDK's scans.
     */
    private static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Created lazily under the class lock in getInstance and never reset.
     */
    private static QNBleApi instance;

    private final Context context;
    /**
     * Main-thread handler. Measurement results and the backend answer are posted through it, and
     * each DeviceReceiver is given it too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Registered once in the constructor and never unregistered, so it receives the connection
     * broadcasts of every later connection.
     */
    private final BleEventReceiver eventReceiver = new BleEventReceiver();
    /**
     * Both initSdk variants set appId. Each variant sets only its own secret or ossUrl and leaves
     * the other's earlier value in place.
     */
    private String appId;
    private String secret;
    private URI ossUrl;
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * The receiver of the current discovery, replaced on each startBleDeviceDiscovery.
     */
    private DeviceReceiver deviceReceiver;
    private QNDataListener dataListener;
    /**
     * The one live link. It is null before the first connect and after disconnectDevice.
     */
    private BleConnection connection;

    private QNBleApi(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleConnection.ACTION_CONNECTION_STATE);
        filter.addAction(BleConnection.ACTION_SERVICES_DISCOVERED);
        filter.addAction(BleConnection.ACTION_ERROR);
        filter.addAction(BleConnection.ACTION_DEVICE_READY);
        filter.addAction(BleConnection.ACTION_CONNECT_OUTTIME);
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, filter);
    }

    /**
     * Only the first caller's context is used, and only its application context, so an activity
     * passed here is not held.
     */
    public static synchronized QNBleApi getInstance(Context context) {
        if (instance == null) {
            instance = new QNBleApi(context.getApplicationContext());
        }
        return instance;
    }

    private static void answer(QNResultCallback callback, CheckStatus status) {
        // The callback must not be null; most public methods answer through here.
        callback.onResult(status.getCode(), status.getMsg());
    }

    @Override
    public void initSdk(String appId, URI ossUrl, QNResultCallback callback) {
        // Either initSdk variant rejects empty input before it changes any state.
        if (TextUtils.isEmpty(appId) || ossUrl == null) {
            answer(callback, CheckStatus.ERROR_ILLEGAL_ARGUMENT);
            return;
        }
        this.appId = appId;
        this.ossUrl = ossUrl;
        init(callback);
    }

    @Override
    public void initSdk(String appId, String secret, QNResultCallback callback) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(secret)) {
            answer(callback, CheckStatus.ERROR_ILLEGAL_ARGUMENT);
            return;
        }
        this.appId = appId;
        this.secret = secret;
        init(callback);
    }

    /**
     * Loads the device table and starts the scan service, so that it listens before the first
     * discovery.
     */
    private void init(QNResultCallback callback) {
        QNFileDataUtils.loadFileData();
        BleScanService.start(context);
        answer(callback, CheckStatus.OK);
    }

    @Override
    public void startBleDeviceDiscovery(QNResultCallback callback) {
        // The scanner is not touched when no discovery listener was set.
        if (discoveryListener == null) {
            answer(callback, CheckStatus.ERROR_ILLEGAL_ARGUMENT);
            return;
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // The previous receiver is unregistered first, so repeated starts do not report each
        // discovery twice.
        if (deviceReceiver != null) {
            manager.unregisterReceiver(deviceReceiver);
        }
        // The receiver keeps the listener set at this call; a listener set later needs a new
        // start.
        deviceReceiver = new DeviceReceiver(discoveryListener, handler, context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleScanService.ACTION_DEVICE_APPEAR);
        filter.addAction(BleScanService.ACTION_START_SCAN);
        filter.addAction(BleScanService.ACTION_STOP_SCAN);
        filter.addAction(BleScanService.ACTION_SCAN_FAIL);
        manager.registerReceiver(deviceReceiver, filter);
        // Starting the service here as well lets a scan work even when initSdk did not start it.
        BleScanService.start(context);
        BleScanService.startScan(context, SCAN_ID);
        answer(callback, CheckStatus.OK);
    }

    @Override
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        this.discoveryListener = listener;
    }

    @Override
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Without a started discovery there is nothing to stop, and the answer is still OK.
        if (deviceReceiver != null) {
            deviceReceiver.stopScan();
        }
        answer(callback, CheckStatus.OK);
    }

    @Override
    public void connectDevice(QNBleDevice device, QNUser user, QNResultCallback callback) {
        // A null WiFi config marks a plain connection.
        connect(device, user, null, callback);
    }

    @Override
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback) {
        // A WiFi connection needs a non-empty SSID; the remaining checks happen in connect.
        if (wifiConfig == null || TextUtils.isEmpty(wifiConfig.getSsid())) {
            answer(callback, CheckStatus.ERROR_ILLEGAL_ARGUMENT);
            return;
        }
        connect(device, user, wifiConfig, callback);
    }

    /**
     * One link at a time: a new connection ends the one before. The scale's decoder measures for
     * the user given; a dual-mode scale's decoder takes the WiFi config while it is connected.
     */
    private void connect(final QNBleDevice device, final QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback) {
        if (device == null || user == null) {
            answer(callback, CheckStatus.ERROR_ILLEGAL_ARGUMENT);
            return;
        }
        // Only one BleConnection is kept. The earlier one is ended even when it was to the same
        // device.
        if (connection != null) {
            connection.disconnect();
        }
        // The receiver learns the device and the WiFi config (null for a plain connection) before
        // connecting, so the first events already have them.
        eventReceiver.setCurDevice(device);
        eventReceiver.setmQnWiFiConfig(wifiConfig);
        connection = new BleConnection(context, device.getMac());
        // The decoder takes the user's measurement settings as they are now. The lambda posts each
        // result to the main thread and reads dataListener there. A listener set after connecting
        // therefore still gets later results, and a result arriving with no listener is dropped.
        ScaleDecoder decoder = new ScaleDecoder(connection, device.getMethod(), user.getHeight(), user.isMale(),
                user.getAge(), user.getAthleteType(), data -> handler.post(() -> {
                    if (dataListener != null) {
                        dataListener.onGetScaleData(device, new QNScaleData().convertData(device, data, user));
                    }
                }));
        // Only a dual-mode scale registers its decoder. A plain BLE scale leaves whatever decoder
        // was set before.
        if (device.getDeviceType() == ScaleBleUtils.SCALE_TYPE_WIFI_BLE) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(decoder);
        }
        connection.connect();
        // OK means only that connecting has begun. Connection state and errors arrive later
        // through the broadcasts the event receiver handles.
        answer(callback, CheckStatus.OK);
    }

    @Override
    public void disconnectDevice(String deviceMac, QNResultCallback callback) {
        // Only the current connection can be ended, matched by mac. A null mac or another device
        // answers ILLEGAL_ARGUMENT.
        if (connection == null || !connection.getMac().equals(deviceMac)) {
            answer(callback, CheckStatus.ERROR_ILLEGAL_ARGUMENT);
            return;
        }
        connection.disconnect();
        // Clearing the field makes a second call for the same mac answer ILLEGAL_ARGUMENT.
        connection = null;
        answer(callback, CheckStatus.OK);
    }

    @Override
    public void disconnectDevice(QNBleDevice device, QNResultCallback callback) {
        // A null device becomes a null mac, which the mac variant refuses.
        disconnectDevice(device == null ? null : device.getMac(), callback);
    }

    @Override
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // The listener is kept in the event receiver, not here.
        eventReceiver.setmConnectListener(listener);
    }

    @Override
    public void setDataListener(QNDataListener listener) {
        this.dataListener = listener;
    }

    @Override
    public QNConfig getConfig() {
        // This is always the shared config of QNConfigManager, so changes made through it apply to
        // every later call.
        return QNConfigManager.getInstance().getQNConfig();
    }

    @Override
    public String convertWeightWithTargetUnit(double oldWeight, int current_unit) {
        // The weight goes to kg first, then to the configured unit, formatted with one decimal and
        // a dot whatever the device locale. Example: 143.3 lb to jin is 143.3 / 2.2046226 = 65.0
        // kg, and x 2 = "130.0".
        double kg = oldWeight / unitsPerKg(current_unit);
        return String.format(Locale.US, "%.1f", kg * unitsPerKg(getConfig().getUnit()));
    }

    private static double unitsPerKg(int unit) {
        // Any unit code other than lb or jin counts as kg.
        return unit == QNInfoConst.UNIT_LB ? 2.2046226 : (unit == QNInfoConst.UNIT_JIN ? 2 : 1);
    }

    @Override
    public QNUser buildUser(@NonNull String user_custom_id, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback callback) {
        // Defaults bodyFatTarget to 0, which means no target.
        return buildUser(user_custom_id, height, gender, birthday, athleteType, userShape, userGoal, 0, callback);
    }

    /**
     * Height 40 to 240 cm, gender "male" or "female", a birthday in the past, athlete type 0 or 1,
     * body-fat target 0 (none) to below 100 %.
     */
    @Override
    public QNUser buildUser(@NonNull String user_custom_id, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double bodyFatTarget, @NonNull QNResultCallback callback) {
        // The gender check is case-sensitive, and a birthday equal to now is refused. An invalid
        // user answers ILLEGAL_ARGUMENT and returns null, so callers must check the return value
        // as well as the callback.
        if (TextUtils.isEmpty(user_custom_id) || height < 40 || height > 240
                || !("male".equals(gender) || "female".equals(gender))
                || birthday == null || !birthday.before(new Date()) || (athleteType != 0 && athleteType != 1)
                || userShape == null || userGoal == null || bodyFatTarget < 0 || bodyFatTarget >= 100) {
            answer(callback, CheckStatus.ERROR_ILLEGAL_ARGUMENT);
            return null;
        }
        answer(callback, CheckStatus.OK);
        return new QNUser(user_custom_id, height, gender, birthday, athleteType, userShape, userGoal, bodyFatTarget);
    }

    @Override
    public QNUser buildUser(String user_custom_id, int height, String gender, Date birthday, int athleteType,
                            QNResultCallback callback) {
        // Defaults to SHAPE_NONE, GOAL_NONE and no body-fat target.
        return buildUser(user_custom_id, height, gender, birthday, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, callback);
    }

    @Override
    public QNUser buildUser(String user_custom_id, int height, String gender, Date birthday, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, QNResultCallback callback) {
        // Defaults to athlete type 0 and no body-fat target.
        return buildUser(user_custom_id, height, gender, birthday, 0, userShape, userGoal, 0, callback);
    }

    @Override
    public QNUser buildUser(String userId, int height, String gender, Date birthday, QNResultCallback callback) {
        // Takes every default: athlete type 0, no shape, no goal and no body-fat target.
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, callback);
    }

    @Override
    public QNBleDevice buildDevice(BluetoothDevice device, int rssi, byte[] scanRecord, QNResultCallback callback) {
        // A fresh QNBleDevice parses the scan. A null result means the advertisement is not one
        // this SDK matches, so it is answered as DEVICE_NOT_MATCH and returned as null.
        QNBleDevice bleDevice = QNBleDeviceManager.getInstance().createDevice().buildDevice(device, rssi, scanRecord);
        answer(callback, bleDevice == null ? CheckStatus.ERROR_DEVICE_NOT_MATCH : CheckStatus.OK);
        return bleDevice;
    }

    /**
     * Posts appId, secret (where initSdk had one), mac and model id as a form to the backend url of
     * initSdk, off the main thread; answers on the main thread with OK, or with the backend's
     * refusal and its text.
     */
    @Override
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Only a dual-mode scale can be registered.
        if (device == null || device.getDeviceType() != ScaleBleUtils.SCALE_TYPE_WIFI_BLE) {
            answer(callback, CheckStatus.ERROR_ILLEGAL_ARGUMENT);
            return;
        }
        // Only the url variant of initSdk sets a backend url. With the secret variant alone, this
        // answers BACKEND_UNAVAILABLE.
        if (ossUrl == null) {
            answer(callback, CheckStatus.ERROR_BACKEND_UNAVAILABLE);
            return;
        }
        // The url and form are fixed on the calling thread, so a later initSdk call does not
        // change a request already under way.
        final URI url = ossUrl;
        // Every value is URL-encoded, and the secret is added only when one was set.
        final String form = "appId=" + encode(appId) + "&mac=" + encode(device.getMac()) + "&modelId="
                + encode(device.getModeId()) + (secret == null ? "" : "&secret=" + encode(secret));
        // Each call runs its network work on a new thread.
        new Thread(() -> {
            CheckStatus status;
            String msg;
            try {
                HttpURLConnection http = (HttpURLConnection) url.toURL().openConnection();
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
                int code = http.getResponseCode();
                // Only 200 counts as success; any other code, 3xx included, is a refusal.
                status = code == HttpURLConnection.HTTP_OK ? CheckStatus.OK : CheckStatus.ERROR_BACKEND_REFUSED;
                // Below 400 the body comes from the input stream, from 400 on from the error
                // stream. On success the body is closed unread and the message is OK's own.
                try (InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream()) {
                    msg = status == CheckStatus.OK ? status.getMsg() : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                }
            } catch (Exception e) {
                // Any failure to connect, write or read ends here, including an empty refusal body
                // that makes next() throw. It is logged and answered as BACKEND_UNAVAILABLE.
                QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice:" + e);
                status = CheckStatus.ERROR_BACKEND_UNAVAILABLE;
                msg = status.getMsg();
            }
            // The values are copied to effectively final locals so the main-thread lambda can
            // capture them.
            final int code = status.getCode();
            final String message = msg;
            handler.post(() -> callback.onResult(code, message));
        }).start();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this exception does not occur in practice.
            throw new IllegalStateException(e);
        }
    }
}
