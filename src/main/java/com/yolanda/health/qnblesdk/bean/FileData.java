/*
 * Holds the device table: a flag that lets unlisted devices with a company broadcast name connect,
 * and one ModelsBean per known model. Each ModelsBean pairs the model id that
 * ScaleBleUtils.decodeInternalModel reads from an advertisement with what the model measures and
 * which item types it shows. All fields are set once in the constructors. The list and set are
 * stored as given rather than copied.
 */
package com.yolanda.health.qnblesdk.bean;

import java.util.List;
import java.util.Set;

/**
 * The device table: whether other makers' devices may connect, and the models known.
 */
public class FileData {

    /**
     * 1: devices with a company broadcast name may connect though their model is not listed.
     */
    private final int connectOther;
    /**
     * There is one entry per known model. The caller's list is kept, so later changes to it show
     * here.
     */
    private final List<ModelsBean> models;

    public FileData(int connectOther, List<ModelsBean> models) {
        this.connectOther = connectOther;
        this.models = models;
    }

    public int getConnectOther() {
        return connectOther;
    }

    public List<ModelsBean> getModels() {
        return models;
    }

    public static class ModelsBean {
        /**
         * 4 hex digits, as the scale advertises it
         */
        private final String modelId;
        /**
         * The model's name, kept apart from the id that scans are matched by.
         */
        private final String model;
        /**
         * What the scale measures: 0 weight only, 1 also the resistances, 2 also the heart rate.
         */
        private final int method;
        /**
         * These are the item types the model shows. isNeedShow calls contains on this set, so it
         * must not be null.
         */
        private final Set<Integer> showItems;
        private final boolean addedShow;

        public ModelsBean(String modelId, String model, int method, Set<Integer> showItems, boolean addedShow) {
            this.modelId = modelId;
            this.model = model;
            this.method = method;
            this.showItems = showItems;
            this.addedShow = addedShow;
        }

        public String getModelId() {
            return modelId;
        }

        public String getModel() {
            return model;
        }

        public int getMethod() {
            return method;
        }

        /**
         * True when the model shows items of this type.
         */
        public boolean isNeedShow(int itemType) {
            return showItems.contains(itemType);
        }

        /**
         * True when the model shows the extra items, types 21 to 31.
         */
        public boolean isAddedShow() {
            return addedShow;
        }
    }
}
