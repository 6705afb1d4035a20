/*
 * Keeps the SDK's single QNConfig in an eagerly created singleton. Every caller of getQNConfig
 * therefore reads and changes the same settings object.
 */
package com.yolanda.health.qnblesdk.config;

import com.yolanda.health.qnblesdk.out.QNConfig;

public class QNConfigManager {

    private static final QNConfigManager INSTANCE = new QNConfigManager();

    private final QNConfig qnConfig = new QNConfig();

    public static QNConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * The SDK's one config, never null.
     */
    public QNConfig getQNConfig() {
        return qnConfig;
    }
}
