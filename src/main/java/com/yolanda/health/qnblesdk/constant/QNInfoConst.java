/*
 * Holds shared constants: the broadcast names taken as the company's, and the weight unit codes.
 */
package com.yolanda.health.qnblesdk.constant;

import java.util.Arrays;
import java.util.List;

public class QNInfoConst {

    /**
     * The company's broadcast names.
     */
    public static final List<String> QN_DEVICE_BLE_NAMES = Arrays.asList("QN-Scale", "QN-Scale1", "QN-Band");

    /**
     * Weight units, for QNConfig and convertWeightWithTargetUnit.
     */
    public static final int UNIT_KG = 0;
    /**
     * convertWeightWithTargetUnit uses 2.2046226 lb and 2 jin per kg; any other code counts as kg.
     */
    public static final int UNIT_LB = 1;
    public static final int UNIT_JIN = 2;
}
