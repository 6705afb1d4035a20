/*
 * Builds one derived body-composition item from a person and a measurement. The standard weight
 * and standard body fat are computed first, the switch picks the formula for the requested type,
 * and the value is rounded to one decimal into a new QNScaleItemData. Types outside 21 to 31
 * throw.
 */
package com.yolanda.health.qnblesdk.utils;

import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleItemData;
import com.yolanda.health.qnblesdk.out.QNUser;

/**
 * The extra items, types 21 to 31, computed from the person and the measurement. The standard
 * weight is that of BMI 22; the standard body fat is BleScaleData's.
 */
public class QNExtraUtils {

    public static QNScaleItemData buildItemData(QNUser user, BleScaleData md, int type) {
        double h = user.getHeight() / 100.0;
        // A height of 175 cm gives 22 × 1.75² = 67.375 kg, stored as 67.4. A height of 0 makes
        // this 0, so type 26 would then divide by zero.
        double standardWeight = 22 * h * h;
        double standardFat = BleScaleData.standardBodyFat(user.isMale());
        double weight = md.getWeight();
        String name;
        double value;
        switch (type) {
            case 21:
                name = "standard weight";
                value = standardWeight;
                break;
            case 22:
                name = "weight control";
                // Positive when the person is under the standard weight.
                value = standardWeight - weight;
                break;
            case 23:
                name = "fat mass";
                value = weight * md.getBodyfat() / 100;
                break;
            case 24:
                name = "fat control";
                // Positive when the measured body fat is below the standard, giving the kilograms
                // of fat that could be gained.
                value = weight * (standardFat - md.getBodyfat()) / 100;
                break;
            case 25:
                name = "muscle control";
                value = standardWeight * (1 - standardFat / 100) - md.getLbm();
                break;
            case 26:
                name = "obesity degree";
                // Percent above the standard: 70.2 kg against 67.375 kg gives 2.825 / 67.375 × 100
                // ≈ 4.19, stored as 4.2.
                value = (weight - standardWeight) / standardWeight * 100;
                break;
            case 27:
                name = "water mass";
                value = weight * md.getWater() / 100;
                break;
            case 28:
                name = "protein mass";
                value = weight * md.getProtein() / 100;
                break;
            case 29:
                name = "standard body fat rate";
                value = standardFat;
                break;
            case 30:
                name = "skeletal muscle mass";
                value = weight * md.getMuscle() / 100;
                break;
            case 31:
                name = "fat-free mass index";
                value = md.getLbm() / (h * h);
                break;
            default:
                throw new IllegalArgumentException("no extra item of type " + type);
        }
        QNScaleItemData item = new QNScaleItemData();
        item.setName(name);
        item.setType(type);
        // Math.round rounds halves upward, so 2.25 becomes 2.3 but -2.25 becomes -2.2.
        item.setValue(Math.round(value * 10) / 10.0);
        item.setValueType(0);
        return item;
    }
}
