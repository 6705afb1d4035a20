/*
 * Mutable holder of the network name and password that a dual-mode scale is to join, with no
 * checking; both stay null until set.
 */
package com.yolanda.health.qnblesdk.out;

/**
 * The network that a dual-mode scale is to join.
 */
public class QNWiFiConfig {

    private String ssid;
    private String pwd;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
