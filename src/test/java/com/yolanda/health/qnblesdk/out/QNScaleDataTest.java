/*
 * Checks how convertData turns one BleScaleData into the items of a device's model for a user, and
 * how setFatThreshold changes the measurements made after it. setUp loads the model data and
 * builds a user of height 175. Every measurement comes from the same measure helper, so two calls
 * differ only in heart rate, unless a threshold is pending.
 */
package com.yolanda.health.qnblesdk.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dravanex.SdkTestBase;
import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

import org.junit.Before;
import org.junit.Test;

import java.util.Date;
import java.util.List;

public class QNScaleDataTest extends SdkTestBase {

    private QNUser user;

    @Before
    public void setUp() {
        QNFileDataUtils.loadFileData();
        user = QNBleApi.getInstance(context).buildUser("u1", 175, "male", new Date(481161600000L), (code, msg) -> { });
    }

    private static BleScaleData measure(int heartRate) {
        // The inputs are fixed, with weight 70 among them; only the heart rate varies, and a test
        // passes -1 where it wants none.
        return new BleScaleData(new Date(1700000000000L), 70, 500, 450, heartRate, 175, true, 35, 0);
    }

    private static QNBleDevice device(String modelId) {
        return QNBleDeviceManager.getInstance().createDevice().getBleDevice(modelId, "C8:00:00:00:00:07");
    }

    @Test
    public void aMeasurementBecomesTheItemsOfItsModel() {
        BleScaleData md = measure(72);
        QNScaleData data = new QNScaleData().convertData(device("0002"), md, user);
        assertEquals(70.0, data.getItemValue(1), 0);
        // 22.9 matches 70 divided by 1.75 squared, which is 22.86, rounded to one decimal.
        assertEquals(22.9, data.getItemValue(2), 0);
        assertEquals(md.getBodyfat(), data.getItemValue(3), 0);
        assertEquals(72.0, data.getItemValue(16), 0);
        assertNotNull(data.getItem(17));
        // Model 0002 is expected to carry every item from 21 to 31.
        for (int type = 21; type <= 31; type++) {
            assertNotNull(data.getItem(type));
        }
        assertEquals(md.getBodyfat() * 0.7, data.getItemValue(23), 0.1);

        // For model 0001, items 16, 17 and 21 are expected to be absent without a heart rate,
        // while item 16 appears once a heart rate of 65 is given.
        QNScaleData plain = new QNScaleData().convertData(device("0001"), measure(-1), user);
        assertNull(plain.getItem(16));
        assertNull(plain.getItem(17));
        assertNull(plain.getItem(21));
        assertNotNull(new QNScaleData().convertData(device("0001"), measure(65), user).getItem(16));

        // The copy is expected to keep the hmac, the measure time, the user, and every item with
        // its name and value.
        QNScaleData copy = roundTrip(data, QNScaleData.CREATOR);
        assertEquals(data.getHmac(), copy.getHmac());
        assertEquals(md.getMeasureTime(), copy.getMeasureTime());
        assertEquals(175, copy.getQnUser().getHeight());
        assertEquals(data.getAllItem().size(), copy.getAllItem().size());
        assertEquals("weight", copy.getItem(1).getName());
        assertEquals(70.0, copy.getItemValue(1), 0);
    }

    @Test
    public void aFatThresholdRecompensatesTheNextComputationOnly() {
        BleScaleData first = measure(-1);
        QNScaleData data = new QNScaleData().convertData(device("0001"), first, user);
        double target = first.getBodyfat() + 3;
        // The threshold is tied to this data by its hmac. The test expects a BleScaleData made
        // afterwards to report a body fat near the target, and a lean mass more than 0.5 away from
        // the first.
        data.setFatThreshold(data.getHmac(), target, callback);
        BleScaleData next = measure(-1);
        assertEquals(target, next.getBodyfat(), 0.1);
        assertNotEquals(first.getLbm(), next.getLbm(), 0.5);

        // Converting the compensated measurement is expected to drop the threshold, so a fresh
        // measurement gives exactly the first body fat again.
        new QNScaleData().convertData(device("0001"), next, user);
        assertEquals(first.getBodyfat(), measure(-1).getBodyfat(), 0);

        // Neither of these is this data's hmac. The callback is expected to record OK for the
        // first call and ERROR_ILLEGAL_ARGUMENT for each of these two, in that order.
        data.setFatThreshold("", target, callback);
        data.setFatThreshold("bm90IGFuIGhtYWM=", target, callback);
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), codes);
    }
}
