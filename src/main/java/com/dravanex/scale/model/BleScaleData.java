/*
 * Holds one scale reading and works out everything derived from it once, in the constructor. BMI
 * and the heart index are always computed; the rest is computed only when the 50 kHz resistance is
 * positive. computeComposition first lets the installed ResistanceAdjust, if there is one, replace
 * both resistances. It hands the adjuster bodyFatAt so the adjuster can see the body fat a
 * candidate resistance would give. The bounded body fat then drives fat-free mass and every later
 * value. Results are rounded to one decimal and only read by the getters, so nothing changes after
 * construction.
 */
package com.dravanex.scale.model;

import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;

import java.util.Date;

/**
 * One measurement and the body composition computed from it (H height in cm, W weight in kg, R50
 * and R500 the resistances at 50 and 500 kHz in ohms, after the installed ResistanceAdjust):
 * <ul>
 * <li>fat-free mass, Deurenberg et al. 1991: 0.340 H²/R50 + 15.34 H/100 + 0.273 W - 0.127 age
 * + 4.56 (men) - 12.44; athletes (type 1) are taken as 5 % more; body fat follows from it</li>
 * <li>body water, Sun et al. 2003: men 1.20 + 0.45 H²/R500 + 0.18 W, women 3.75 + 0.45 H²/R500 + 0.11 W</li>
 * <li>skeletal muscle, Janssen et al. 2000: 0.401 H²/R50 + 3.825 (men) - 0.071 age + 5.102</li>
 * <li>BMR, Katch-McArdle: 370 + 21.6 fat-free mass; metabolic age: the age at which
 * Mifflin-St Jeor gives that BMR</li>
 * <li>heart index: heart rate x 70 ml over the body surface (Mosteller)</li>
 * <li>this SDK's own estimates: bone 5 % of fat-free mass, subcutaneous fat 85 % of body fat,
 * protein what fat-free mass holds beside water and bone, visceral fat level, body shape (BMI and
 * body fat each low, standard or high) and score</li>
 * </ul>
 * Without a resistance only weight, BMI and the heart values are computed. A negative heart rate
 * means none was measured.
 */
public class BleScaleData {

    private final Date measureTime;
    private final double weight;
    private final int resistance50;
    private final int resistance500;
    private final int heartRate;
    private final int height;
    private final boolean male;
    private final int age;
    /**
     * Any value other than 1 counts as not an athlete.
     */
    private final int athleteType;

    /**
     * These derived values stay 0 when resistance50 is not positive. heartIndex also stays 0 when
     * the heart rate is negative.
     */
    private double bmi;
    private double bodyfat;
    private double subfat;
    private int visfat;
    private double water;
    private double muscle;
    private double bone;
    private int bmr;
    private int bodyShape;
    private double protein;
    private double lbm;
    private double muscleMass;
    private int bodyAge;
    private double score;
    private double heartIndex;

    public BleScaleData(Date measureTime, double weight, int resistance50, int resistance500, int heartRate,
                        int height, boolean male, int age, int athleteType) {
        this.measureTime = measureTime;
        this.weight = weight;
        this.resistance50 = resistance50;
        this.resistance500 = resistance500;
        this.heartRate = heartRate;
        this.height = height;
        this.male = male;
        this.age = age;
        this.athleteType = athleteType;
        // h is the height in metres, so 170 cm and 65 kg give 65 / 2.89 = 22.49, rounded to 22.5.
        double h = height / 100.0;
        bmi = round1(weight / (h * h));
        if (heartRate >= 0) {
            // The divisor is the Mosteller surface sqrt(cm x kg / 3600), and 0.07 is 70 ml per
            // beat in litres. Example: 70 bpm, 170 cm and 65 kg give 4.9 / sqrt(3.069) = 4.9 /
            // 1.752 = 2.8.
            heartIndex = round1(heartRate * 0.07 / Math.sqrt(height * weight / 3600));
        }
        // bodyFatAt reads height, weight, age, male and athleteType, so all fields must be set
        // before this call.
        if (resistance50 > 0) {
            computeComposition();
        }
    }

    /**
     * Body fat (%) that the resistance r50 gives for this person and weight, before any bound.
     */
    private double bodyFatAt(double r50) {
        // Fat-free mass in kg, with H in cm. Example: a man of 170 cm, 65 kg and 30 years with r50
        // 500 gets 19.652 + 26.078 + 17.745 - 3.81 + 4.56 - 12.44 = 51.785 kg.
        double ffm = 0.340 * height * height / r50 + 15.34 * height / 100 + 0.273 * weight - 0.127 * age
                + (male ? 4.56 : 0) - 12.44;
        if (athleteType == 1) {
            ffm *= 1.05;
        }
        // The result is left unbounded so an adjuster sees the raw value. Continuing the example,
        // (65 - 51.785) / 65 x 100 = 20.33 %.
        return (weight - ffm) / weight * 100;
    }

    private void computeComposition() {
        double r50 = resistance50;
        // Without a 500 kHz resistance, the water estimate uses the 50 kHz one.
        double r500 = resistance500 > 0 ? resistance500 : resistance50;
        ResistanceAdjust adjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (adjust != null) {
            // The adjuster gets the raw resistances and bodyFatAt as a function and returns [r50,
            // r500]. An adjusted r500 of 0 or less falls back to r50 again.
            double[] adjusted = adjust.adjust(resistance50, resistance500, this::bodyFatAt);
            r50 = adjusted[0];
            r500 = adjusted[1] > 0 ? adjusted[1] : r50;
        }
        // Body fat is held to 5..75 %. Fat-free mass is taken from this bound value, not from the
        // Deurenberg mass, so the athlete factor and the bound carry into every later value: 65 x
        // (1 - 0.2033) = 51.785.
        double fat = Math.max(5, Math.min(75, bodyFatAt(r50)));
        double ffm = weight * (1 - fat / 100);
        // This is height squared in cm², as the Sun and Janssen formulas use it.
        double hh = (double) height * height;
        // Continuing with r500 450: 1.20 + 0.45 x 28900 / 450 + 0.18 x 65 = 1.2 + 28.9 + 11.7 =
        // 41.8 kg.
        double tbw = male ? 1.20 + 0.45 * hh / r500 + 0.18 * weight : 3.75 + 0.45 * hh / r500 + 0.11 * weight;
        // Continuing: 23.178 + 3.825 - 2.13 + 5.102 = 29.975 kg.
        double smm = 0.401 * hh / r50 + (male ? 3.825 : 0) - 0.071 * age + 5.102;
        double standardFat = standardBodyFat(male);
        bodyfat = round1(fat);
        subfat = round1(fat * 0.85);
        lbm = round1(ffm);
        bone = round1(ffm * 0.05);
        // Muscle mass is fat-free mass less the 5 % bone: 51.785 - 2.589 = 49.2.
        muscleMass = round1(ffm - ffm * 0.05);
        // Water and muscle are capped at fat-free mass, then given as percent of weight: 41.8 / 65
        // = 64.3 % water and 29.975 / 65 = 46.1 % muscle.
        water = round1(Math.min(tbw, ffm) / weight * 100);
        muscle = round1(Math.min(smm, ffm) / weight * 100);
        // Protein is the non-bone share of fat-free mass left after water, never below 0: (49.196
        // - 41.8) / 65 = 11.4 %.
        protein = round1(Math.max(0, ffm * 0.95 - tbw) / weight * 100);
        // This uses the already rounded bmi and is held to 1..30: (20.33 - 15) / 2 + 22.5 - 18 =
        // 7.17, which gives 7.
        visfat = (int) Math.max(1, Math.min(30, Math.round((fat - standardFat) / 2 + bmi - 18)));
        // Continuing: 370 + 21.6 x 51.785 = 1488.6, which gives 1489.
        bmr = (int) Math.round(370 + 21.6 * ffm);
        // This is Mifflin-St Jeor without its -5 x age term, so (mifflin - bmr) / 5 is the age
        // that would give this bmr.
        double mifflin = 10 * weight + 6.25 * height + (male ? 5 : -161);
        // Continuing: 650 + 1062.5 + 5 = 1717.5, and (1717.5 - 1489) / 5 = 45.7, which gives 46,
        // held to 18..80.
        bodyAge = (int) Math.max(18, Math.min(80, Math.round((mifflin - bmr) / 5)));
        // Fat within 5 points of the standard, bounds included, is level 1. BMI 18.5 counts as
        // standard and 24 as high.
        int fatLevel = fat < standardFat - 5 ? 0 : (fat > standardFat + 5 ? 2 : 1);
        int bmiLevel = bmi < 18.5 ? 0 : (bmi < 24 ? 1 : 2);
        // The shape runs 1..9. Continuing: 20.33 is above 15 + 5, so fat is level 2; BMI 22.5 is
        // level 1; the shape is 2 x 3 + 1 + 1 = 8.
        bodyShape = fatLevel * 3 + bmiLevel + 1;
        // The score loses 2 points per unit away from the standard fat and from BMI 22: 100 -
        // 10.66 - 1 = 88.3.
        score = round1(Math.max(0, Math.min(100, 100 - 2 * Math.abs(fat - standardFat) - 2 * Math.abs(bmi - 22))));
    }

    /**
     * The body fat (%) taken as standard: 15 for men, 22 for women.
     */
    public static double standardBodyFat(boolean male) {
        return male ? 15 : 22;
    }

    private static double round1(double value) {
        // Math.round rounds half up, so 2.25 becomes 2.3 and -2.25 becomes -2.2.
        return Math.round(value * 10) / 10.0;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public double getWeight() {
        return weight;
    }

    public double getBmi() {
        return bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public double getSubfat() {
        return subfat;
    }

    public int getVisfat() {
        return visfat;
    }

    public double getWater() {
        return water;
    }

    public double getMuscle() {
        return muscle;
    }

    public double getBone() {
        return bone;
    }

    public int getBmr() {
        return bmr;
    }

    public int getBodyShape() {
        return bodyShape;
    }

    public double getProtein() {
        return protein;
    }

    public double getLbm() {
        return lbm;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public int getBodyAge() {
        return bodyAge;
    }

    public double getScore() {
        return score;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public double getHeartIndex() {
        return heartIndex;
    }

    /**
     * This is the measured value, not one that ResistanceAdjust may have replaced.
     */
    public int getResistance50() {
        return resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }
}
