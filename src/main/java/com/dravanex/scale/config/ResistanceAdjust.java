/*
 * Lets an outside hook take over the measured resistances: the calculation passes both values and
 * a body-fat formula, and computes with the pair returned.
 */
package com.dravanex.scale.config;

/**
 * The hook that the body-composition calculation asks to re-compensate the measured resistances.
 */
public interface ResistanceAdjust {

    /**
     * Body fat (%) that a 50 kHz resistance gives for the measurement being computed; it rises
     * with the resistance.
     */
    interface BodyFatFormula {
        double bodyFatAt(double resistance50);
    }

    /**
     * @return the resistances at 50 and 500 kHz to compute with, in that order
     */
    double[] adjust(int resistance50, int resistance500, BodyFatFormula formula);
}
