/*
 * Decodes what a connected scale sends and writes its WiFi credentials. The constructor makes the
 * decoder the connection's listener. State frames are forwarded as connection states. Result
 * frames become BleScaleData, together with the person's details given at construction, and go to
 * the MeasureListener. When the link closes, the decoder removes itself from DecoderAdapterManager
 * if it is the one held there.
 */
package com.dravanex.scale;

import com.dravanex.qnble.blemanage.BleConnection;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.model.BleScaleData;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Decodes the frames of a connected scale. From the scale (notifications), the first byte is the
 * command, numbers are big-endian:
 * <pre>
 *   0x10 state   [1] measuring state: 5 weighing, 6 weight stable, 7 measuring resistance,
 *                    8 measuring heart rate; WiFi setup: 20 joining, 21 joined, 22 failed
 *   0x11 result  [1..2] weight in 10 g, [3..4] resistance at 50 kHz, [5..6] at 500 kHz (ohms),
 *                [7] heart rate, 0 for none; the measurement is done (state 9)
 * </pre>
 * To the scale (writes): [0] command, [1] length n, then n bytes of UTF-8 text.
 * What the results hold depends on the method of the scale's model: 0 weight only, 1 also the
 * resistances, 2 also the heart rate.
 */
public class ScaleDecoder implements DoubleDecoderAdapter, BleConnection.Listener {
    private static final String TAG = "ScaleDecoder";

    public interface MeasureListener {
        void onMeasure(BleScaleData data);
    }

    private final BleConnection connection;
    private final int method;
    private final int height;
    private final boolean male;
    private final int age;
    private final int athleteType;
    private final MeasureListener listener;

    /**
     * Decodes for the person given (height in cm, gender, age, athlete type) and takes the
     * connection's frames.
     */
    public ScaleDecoder(BleConnection connection, int method, int height, boolean male, int age, int athleteType,
                        MeasureListener listener) {
        this.connection = connection;
        this.method = method;
        this.height = height;
        this.male = male;
        this.age = age;
        this.athleteType = athleteType;
        this.listener = listener;
        // The connection keeps a single listener, so this replaces any earlier one.
        connection.setListener(this);
    }

    @Override
    public void onFrame(byte[] frame) {
        QNLogUtils.log(TAG, "frame:" + QNLogUtils.byte2hex(frame));
        // Frames shorter than 2 bytes are dropped, and result frames shorter than 8 bytes are
        // ignored.
        if (frame == null || frame.length < 2) {
            return;
        }
        if (frame[0] == 0x10) {
            connection.sendState(frame[1] & 0xFF);
        } else if (frame[0] == 0x11 && frame.length >= 8) {
            // Weight bytes 1B 8A give 0x1B8A = 7050, and 7050 / 100.0 = 70.5 kg.
            double weight = u16(frame, 1) / 100.0;
            // Method 0 gives resistances of 0; the heart rate is -1 below method 2 or when byte 7
            // is 0, so a byte of 0x48 gives 72.
            int resistance50 = method >= 1 ? u16(frame, 3) : 0;
            int resistance500 = method >= 1 ? u16(frame, 5) : 0;
            int heartRate = method >= 2 && frame[7] != 0 ? frame[7] & 0xFF : -1;
            // State 9 is broadcast before the listener gets the data.
            connection.sendState(9);
            listener.onMeasure(new BleScaleData(new Date(), weight, resistance50, resistance500, heartRate,
                    height, male, age, athleteType));
        }
    }

    @Override
    public void onClosed() {
        // Clears the adapter only when it is this decoder, so a closed older decoder never removes
        // a newer one.
        if (DecoderAdapterManager.getInstance().getDoubleDecoderAdapter() == this) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
    }

    @Override
    public void sendWIFIInfo(String ssid, String pwd, int ssidCmd, int pwdCmd) {
        connection.write(frame(ssidCmd, ssid));
        connection.write(frame(pwdCmd, pwd));
    }

    /**
     * "home" becomes cmd, 4, then the four UTF-8 bytes; a null text becomes cmd, 0.
     */
    private static byte[] frame(int cmd, String text) {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[bytes.length + 2];
        frame[0] = (byte) cmd;
        frame[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, frame, 2, bytes.length);
        return frame;
    }

    private static int u16(byte[] data, int at) {
        // Big-endian: 01 F4 gives 256 + 244 = 500.
        return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
    }
}
