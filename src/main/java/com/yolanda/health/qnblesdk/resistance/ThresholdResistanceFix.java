/*
 * Scales both resistances by one factor. The formula is searched for the 50 kHz resistance whose
 * body fat just reaches the threshold, and that result is divided by the 50 kHz resistance given
 * at construction.
 */
package com.yolanda.health.qnblesdk.resistance;

import com.dravanex.scale.config.ResistanceAdjust;

/**
 * Re-compensates the resistances so that the measurement with the given resistances gives the body
 * fat threshold, as near as a resistance can bring it; other resistances are scaled alike.
 */
public class ThresholdResistanceFix implements ResistanceAdjust {

    private final int resistance50;
    private final Double fatThreshold;

    /**
     * The resistance at 500 kHz is scaled by the factor found for the one at 50 kHz.
     */
    public ThresholdResistanceFix(int resistance50, int resistance500, Double fatThreshold) {
        this.resistance50 = resistance50;
        this.fatThreshold = fatThreshold;
    }

    @Override
    public double[] adjust(int resistance50, int resistance500, BodyFatFormula formula) {
        // body fat rises with the resistance: halve the range until the threshold is pinned
        double low = 1;
        double high = 10000;
        // Sixty halvings of the range 1 to 10000 leave low just under the crossing point; low
        // stays 1 if even a resistance of 1 reaches the threshold.
        for (int i = 0; i < 60; i++) {
            double mid = (low + high) / 2;
            if (formula.bodyFatAt(mid) < fatThreshold) {
                low = mid;
            } else {
                high = mid;
            }
        }
        // Built with 500, a search ending near 550 gives a factor of 1.1, so adjust(500, 450, f)
        // returns about {550, 495}.
        double factor = low / this.resistance50;
        return new double[]{resistance50 * factor, resistance500 * factor};
    }
}
