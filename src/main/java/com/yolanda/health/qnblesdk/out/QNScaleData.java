/*
 * Turns one decoded BleScaleData into a list of typed items, each with a name, type, value and
 * value type. Which body indicators appear depends on the device-table entry for the scale's
 * model. convertData also encrypts the two resistance readings into hmac. setFatThreshold later
 * decrypts such a string and installs a ThresholdResistanceFix in the shared
 * ResistanceAdjustManager. convertData removes that adapter at its end, so an adapter installed by
 * setFatThreshold lasts only until the next conversion. The Parcelable methods keep the user,
 * time, hmac and item list in a fixed order.
 */
package com.yolanda.health.qnblesdk.out;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.bean.FileData;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.resistance.ThresholdResistanceFix;
import com.yolanda.health.qnblesdk.utils.QNExtraUtils;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QNScaleData implements Parcelable {
    /**
     * Instance log tag for the setFatThreshold messages.
     */
    private final String TAG = QNScaleData.class.getSimpleName();
    /**
     * 用户数据
     */
    private QNUser qnUser;
    /**
     * 体重数据项列表
     */
    private List<QNScaleItemData> datas = new ArrayList<>();
    /**
     * 测量的时间
     */
    private Date measureTime;
    /**
     * 加密后的阻抗数据
     */
    private String hmac;

    /**
     * 根据type 获取体重数据项
     *
     * @param type BodyWeightItemType，体重项类型
     * @return 体重项
     */
    public QNScaleItemData getItem(int type) {
        // Linear scan that returns the first item with the given type, or null if none matches.
        for (QNScaleItemData item : datas) {
            if (item.getType() == type)
                return item;
        }
        return null;
    }

    /**
     * When the type is absent this returns 0.0, not null, so an absent item and an item with value
     * zero look the same.
     */
    public Double getItemValue(int type) {
        for (QNScaleItemData item : datas) {
            if (item.getType() == type)
                return item.getValue();
        }
        return 0.0;
    }


    /**
     * Returns the list this object holds, not a copy, so changes made by the caller are visible
     * here.
     */
    public List<QNScaleItemData> getAllItem() {
        return datas;
    }

    /**
     * 获取体重对应的用户信息
     *
     * @return 用户信息
     */
    public QNUser getQnUser() {
        return qnUser;
    }

    /**
     * 设置对应的用户信息
     *
     * @param qnUser 用户相关信息
     */
    public void setQnUser(QNUser qnUser) {
        this.qnUser = qnUser;
    }


    /**
     * 获取当前该次数据的测量时间
     *
     * @return 测量时间
     */
    public Date getMeasureTime() {
        return measureTime;
    }

    /**
     * 设置当前该次数据的测量时间
     *
     * @param measureTime 测量时间
     */
    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    /**
     * @return hmac
     */
    public String getHmac() {
        return hmac;
    }

    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public QNScaleData() {

    }

    /**
     * 转换解析的体重数据
     *
     * @param device 当前设备
     * @param md     解析出来的体重数据
     * @param user   所属用户
     * @return 转换后的测量数据
     */
    public QNScaleData convertData(QNBleDevice device, BleScaleData md, QNUser user) {
        // Items are appended to the existing list without clearing it, so each call on the same
        // instance adds another full set.
        this.qnUser = user;
        measureTime = md.getMeasureTime();
        // Weight (type 1) and BMI (type 2) are always added, whatever the device table says.
        QNScaleItemData itemWeight = new QNScaleItemData();
        itemWeight.setName("weight");
        itemWeight.setType(1);
        itemWeight.setValue(md.getWeight());
        itemWeight.setValueType(0);
        datas.add(itemWeight);

        QNScaleItemData itemBmi = new QNScaleItemData();
        itemBmi.setName("BMI");
        itemBmi.setType(2);
        itemBmi.setValue(md.getBmi());
        itemBmi.setValueType(0);
        datas.add(itemBmi);

        FileData.ModelsBean deviceInfo;
        // A null device falls back to the default table entry. Otherwise the entry is looked up by
        // the device's modeId.
        if (device == null) {
            deviceInfo = QNFileDataUtils.buildDefaultDeviceData();
            QNLogUtils.log("QNScaleData", "构建测量数据时，当前设备为null");
        } else {
            deviceInfo = QNFileDataUtils.getTargetDeviceData(device.getModeId());
        }

        // Each isNeedShow(n) check decides whether item type n is added, for n from 3 to 15 and
        // 17. Types 5, 9, 10 and 14 use valueType 1, and the rest use 0.
        if (deviceInfo.isNeedShow(3)) {
            QNScaleItemData itemPbf = new QNScaleItemData();
            itemPbf.setName("body fat rate");
            itemPbf.setType(3);
            itemPbf.setValue(md.getBodyfat());
            itemPbf.setValueType(0);
            datas.add(itemPbf);
        }

        if (deviceInfo.isNeedShow(4)) {
            QNScaleItemData itemSfr = new QNScaleItemData();
            itemSfr.setName("subcutaneous fat");
            itemSfr.setType(4);
            itemSfr.setValue(md.getSubfat());
            itemSfr.setValueType(0);
            datas.add(itemSfr);
        }

        if (deviceInfo.isNeedShow(5)) {
            QNScaleItemData itemVfal = new QNScaleItemData();
            itemVfal.setName("visceral fat");
            itemVfal.setType(5);
            itemVfal.setValue(md.getVisfat());
            itemVfal.setValueType(1);
            datas.add(itemVfal);
        }

        if (deviceInfo.isNeedShow(6)) {
            QNScaleItemData itemWgr = new QNScaleItemData();
            itemWgr.setName("body water rate");
            itemWgr.setType(6);
            itemWgr.setValue(md.getWater());
            itemWgr.setValueType(0);
            datas.add(itemWgr);
        }

        if (deviceInfo.isNeedShow(7)) {
            QNScaleItemData itemMurate = new QNScaleItemData();
            itemMurate.setName("muscle rate");
            itemMurate.setType(7);
            itemMurate.setValue(md.getMuscle());
            itemMurate.setValueType(0);
            datas.add(itemMurate);
        }

        if (deviceInfo.isNeedShow(8)) {
            QNScaleItemData itemBone = new QNScaleItemData();
            itemBone.setName("bone mass");
            itemBone.setType(8);
            itemBone.setValue(md.getBone());
            itemBone.setValueType(0);
            datas.add(itemBone);
        }

        if (deviceInfo.isNeedShow(9)) {
            QNScaleItemData itemBmr = new QNScaleItemData();
            itemBmr.setName("BMR");
            itemBmr.setType(9);
            itemBmr.setValue(md.getBmr());
            itemBmr.setValueType(1);
            datas.add(itemBmr);
        }

        if (deviceInfo.isNeedShow(10)) {
            QNScaleItemData itemBodyShape = new QNScaleItemData();
            itemBodyShape.setName("body type");
            itemBodyShape.setType(10);
            itemBodyShape.setValue(md.getBodyShape());
            itemBodyShape.setValueType(1);
            datas.add(itemBodyShape);
        }

        if (deviceInfo.isNeedShow(11)) {
            QNScaleItemData itemProtein = new QNScaleItemData();
            itemProtein.setName("protein");
            itemProtein.setType(11);
            itemProtein.setValue(md.getProtein());
            itemProtein.setValueType(0);
            datas.add(itemProtein);
        }

        if (deviceInfo.isNeedShow(12)) {
            QNScaleItemData itemLbm = new QNScaleItemData();
            itemLbm.setName("lean body weight");
            itemLbm.setType(12);
            itemLbm.setValue(md.getLbm());
            itemLbm.setValueType(0);
            datas.add(itemLbm);
        }

        if (deviceInfo.isNeedShow(13)) {
            QNScaleItemData itemMuscleMass = new QNScaleItemData();
            itemMuscleMass.setName("muscle mass");
            itemMuscleMass.setType(13);
            itemMuscleMass.setValue(md.getMuscleMass());
            itemMuscleMass.setValueType(0);
            datas.add(itemMuscleMass);
        }

        if (deviceInfo.isNeedShow(14)) {
            QNScaleItemData itemBma = new QNScaleItemData();
            itemBma.setName("metabolic age");
            itemBma.setType(14);
            itemBma.setValue(md.getBodyAge());
            itemBma.setValueType(1);
            datas.add(itemBma);
        }
        if (deviceInfo.isNeedShow(15)) {
            QNScaleItemData itemScore = new QNScaleItemData();
            itemScore.setName("health score");
            itemScore.setType(15);
            itemScore.setValue(md.getScore());
            itemScore.setValueType(0);
            datas.add(itemScore);
        }

        // Heart rate is added if the reading is non-negative, even when the model does not list
        // it. It is also added when the model lists it but the reading is negative, and then the
        // value is 0.0. For example, a reading of -1 with type 16 listed stores 0.0, while a
        // reading of 72 with type 16 unlisted still stores 72.
        if (md.getHeartRate() >= 0 || deviceInfo.isNeedShow(16)) {
            QNScaleItemData itemHeartRate = new QNScaleItemData();
            itemHeartRate.setName("heart rate");
            itemHeartRate.setType(16);
            itemHeartRate.setValue(md.getHeartRate() >= 0 ? md.getHeartRate() : 0.0);
            itemHeartRate.setValueType(1);
            datas.add(itemHeartRate);
        }

        //心脏指数
        if (deviceInfo.isNeedShow(17)) {
            QNScaleItemData itemHeartIndex = new QNScaleItemData();
            itemHeartIndex.setName("heart index");
            itemHeartIndex.setType(17);
            itemHeartIndex.setValue(md.getHeartIndex());
            itemHeartIndex.setValueType(0);
            datas.add(itemHeartIndex);
        }
        // 扩展指标，类型21至31
        if (deviceInfo.isAddedShow()) {
            // Adds eleven items, types 21 to 31, each built by QNExtraUtils from the user and the
            // raw data.
            datas.add(QNExtraUtils.buildItemData(qnUser, md, 21));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, 22));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, 23));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, 24));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, 25));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, 26));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, 27));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, 28));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, 29));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, 30));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, 31));
        }

        // Uses the same two keys that setFatThreshold reads back after decrypting.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("resistance_50_adjust", md.getResistance50());
            jsonObject.put("resistance_500_adjust", md.getResistance500());
            hmac = EncryptUtils.encrypt(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // On JSONException the method returns early: hmac stays unset and the adapter reset
            // below is skipped.
            return this;
        }

        // Only a ThresholdResistanceFix is cleared from the shared manager; any other adapter type
        // is left in place.
        ResistanceAdjust resistanceFix = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (null != resistanceFix) {
            if (resistanceFix instanceof ThresholdResistanceFix) {
                ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
            }
        }
        return this;
    }

    /**
     * 根据加密的阻抗数据设置脂肪阈值，进而重新进行阻抗补偿
     *
     * @param hmac              传入加密字符串
     * @param fatThreshold      传入脂肪阈值
     * @param qnResultCallback：计算的回调
     */
    public void setFatThreshold(@NonNull String hmac, @NonNull Double fatThreshold, QNResultCallback qnResultCallback) {
        // A null or empty hmac is reported to the callback as ERROR_ILLEGAL_ARGUMENT, and no
        // adapter is installed.
        if (TextUtils.isEmpty(hmac)) {
            QNLogUtils.logAndWrite(TAG, "hmac 传入为空");
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        try {
            String decryptStr = EncryptUtils.decrypt(hmac);
            JSONObject jsonObject = new JSONObject(decryptStr);

            // getInt throws JSONException if a key is missing or not numeric, and that lands in
            // the catch below as an illegal argument.
            int resistance50 = jsonObject.getInt("resistance_50_adjust");
            int resistance500 = jsonObject.getInt("resistance_500_adjust");

            // Replaces any current adapter in the shared manager; the next convertData call clears
            // it again.
            ResistanceAdjustManager.getInstance().setResistanceAdapter(new ThresholdResistanceFix(resistance50, resistance500, fatThreshold));
            qnResultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
            return;
        } catch (JSONException e) {
            QNLogUtils.logAndWrite(TAG, "hmac 传入的加密字符串有错误");
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is user, measure time, hmac, then items; the Parcel constructor must read
        // them back in that same order.
        dest.writeParcelable(this.qnUser, flags);
        // A null measureTime is written as -1. On read, -1 becomes null, so a Date of exactly -1
        // ms also comes back as null.
        dest.writeLong(this.measureTime != null ? this.measureTime.getTime() : -1L);
        dest.writeString(this.hmac);
        dest.writeList(this.datas);
    }

    protected QNScaleData(Parcel in) {
        this.qnUser = in.readParcelable(QNUser.class.getClassLoader());
        long tmpMeasureTime = in.readLong();
        this.measureTime = tmpMeasureTime == -1L ? null : new Date(tmpMeasureTime);
        this.hmac = in.readString();
        // Fills the empty list that the field initializer already created.
        in.readList(this.datas, QNScaleItemData.class.getClassLoader());
    }

    /**
     * Parcelable uses this to rebuild instances through the protected Parcel constructor.
     */
    public static final Creator<QNScaleData> CREATOR = new Creator<QNScaleData>() {
        @Override
        public QNScaleData createFromParcel(Parcel source) {
            return new QNScaleData(source);
        }

        @Override
        public QNScaleData[] newArray(int size) {
            return new QNScaleData[size];
        }
    };
}
