/*
 * Carries one named measurement item with its type code, value and value kind, all set through
 * setters without checks. It implements Serializable, so any field added must also be
 * serializable.
 */
package com.yolanda.health.qnblesdk.out;

import java.io.Serializable;

/**
 * One item of a measurement.
 */
public class QNScaleItemData implements Serializable {

    private String name;
    private int type;
    /**
     * This stays a double even for whole-number items; valueType tells how to show it.
     */
    private double value;
    /**
     * 0 a decimal value, 1 a whole number.
     */
    private int valueType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }
}
