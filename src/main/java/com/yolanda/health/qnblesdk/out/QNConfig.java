/*
 * Holds the discovery settings and the weight unit. QNBleApi reads them through QNConfigManager's
 * single instance, so a change here applies to every later call. The setters store values without
 * any check.
 */
package com.yolanda.health.qnblesdk.out;

import com.yolanda.health.qnblesdk.constant.QNInfoConst;

/**
 * Settings of the discovery and of the weight unit.
 */
public class QNConfig {

    /**
     * Report only scales whose screen is on.
     */
    private boolean onlyScreenOn;
    /**
     * Report every advertisement of a scale, not only its first.
     */
    private boolean allowDuplicates;
    /**
     * Scan time in ms before the discovery stops by itself; 0 for no end, at least 3000 otherwise.
     */
    private int duration;
    /**
     * The unit that convertWeightWithTargetUnit gives, one of QNInfoConst's UNIT_ values.
     */
    private int unit = QNInfoConst.UNIT_KG;

    public boolean isOnlyScreenOn() {
        return onlyScreenOn;
    }

    public void setOnlyScreenOn(boolean onlyScreenOn) {
        this.onlyScreenOn = onlyScreenOn;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        // Only UNIT_LB and UNIT_JIN are converted specially; any other value is treated as kg.
        this.unit = unit;
    }
}
