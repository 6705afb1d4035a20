/*
 * One instance for the whole process, holding the resistance hook; setResistanceAdapter and
 * getAdjustAdapter read and write the same field, and null means no adjustment.
 */
package com.dravanex.scale.config;

public class ResistanceAdjustManager {

    private static final ResistanceAdjustManager INSTANCE = new ResistanceAdjustManager();

    private ResistanceAdjust adjustAdapter;

    public static ResistanceAdjustManager getInstance() {
        return INSTANCE;
    }

    /**
     * The adjustment that the next body-composition calculation runs through, null for none.
     */
    public ResistanceAdjust getAdjustAdapter() {
        return adjustAdapter;
    }

    public void setResistanceAdapter(ResistanceAdjust adjustAdapter) {
        this.adjustAdapter = adjustAdapter;
    }
}
