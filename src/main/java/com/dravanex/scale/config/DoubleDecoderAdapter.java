package com.dravanex.scale.config;

/**
 * The decoder of a connected dual-mode (WiFi + BLE) scale.
 */
public interface DoubleDecoderAdapter {

    /**
     * Sends the WiFi credentials to the scale: the ssid in a frame with command ssidCmd, then the
     * password in one with command pwdCmd.
     */
    void sendWIFIInfo(String ssid, String pwd, int ssidCmd, int pwdCmd);
}
