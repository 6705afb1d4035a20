/*
 * Loads the device table from a JSON resource into a static FileData and answers lookups by model
 * id. Until a load succeeds every model is unknown, and getTargetDeviceData falls back to a
 * built-in default. loadFileData must run before isContainModel or getTargetDeviceData can find
 * anything; it also copies the table's connect_other value into connectOther.
 */
package com.yolanda.health.qnblesdk.utils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.bean.FileData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * Holds the device table, which ships as device_table.json beside this class. No model is in the
 * table until loadFileData has read it.
 */
public class QNFileDataUtils {
    private static final String TAG = "QNFileDataUtils";

    /**
     * 1: devices with a company broadcast name may connect though their model is not listed.
     */
    public static int connectOther;

    private static FileData fileData;

    public static void loadFileData() {
        // The name has no leading slash, so it resolves in this class's package. A missing
        // resource gives a null stream, the Scanner then throws, and control lands in the catch.
        try (InputStream in = QNFileDataUtils.class.getResourceAsStream("device_table.json")) {
            // The \A delimiter makes the whole stream one token; an empty file makes next() throw.
            JSONObject table = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            List<FileData.ModelsBean> models = new ArrayList<>();
            JSONArray array = table.getJSONArray("models");
            for (int i = 0; i < array.length(); i++) {
                JSONObject model = array.getJSONObject(i);
                JSONArray items = model.getJSONArray("show_items");
                Set<Integer> showItems = new HashSet<>();
                for (int j = 0; j < items.length(); j++) {
                    showItems.add(items.getInt(j));
                }
                models.add(new FileData.ModelsBean(model.getString("model_id"), model.getString("model"),
                        model.getInt("method"), showItems, model.getBoolean("added_show")));
            }
            // Assigned only after every model has parsed, so a bad entry leaves the previous table
            // (or none) and connectOther unchanged.
            fileData = new FileData(table.getInt("connect_other"), models);
            connectOther = fileData.getConnectOther();
        } catch (Exception e) {
            QNLogUtils.logAndWrite(TAG, "设备信息表读取失败:" + e);
        }
    }

    private static FileData.ModelsBean find(String modelId) {
        if (fileData != null) {
            for (FileData.ModelsBean model : fileData.getModels()) {
                // With duplicate ids the first match wins; a null modelId never matches.
                if (model.getModelId().equals(modelId)) {
                    return model;
                }
            }
        }
        return null;
    }

    public static boolean isContainModel(String modelId) {
        return find(modelId) != null;
    }

    /**
     * The table's entry of the model, else the default.
     */
    public static FileData.ModelsBean getTargetDeviceData(String modelId) {
        FileData.ModelsBean model = find(modelId);
        return model != null ? model : buildDefaultDeviceData();
    }

    /**
     * A scale that measures the resistances and shows the basic items, 3 to 9.
     */
    public static FileData.ModelsBean buildDefaultDeviceData() {
        // A new object and set are built on every call, so a caller that changes one affects no
        // other caller.
        return new FileData.ModelsBean("0000", "Scale", 1, new HashSet<>(Arrays.asList(3, 4, 5, 6, 7, 8, 9)), false);
    }
}
