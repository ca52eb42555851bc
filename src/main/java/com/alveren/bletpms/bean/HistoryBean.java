package com.alveren.bletpms.bean;

/**
 * 一个传感器最后一次收到的数据（11 字节的十六进制）及收到的时间
 */
public class HistoryBean {
    private final String macAddr;
    private final String scanData;
    private final long time;

    public HistoryBean(String macAddr, String scanData) {
        this(macAddr, scanData, System.currentTimeMillis());
    }

    public HistoryBean(String macAddr, String scanData, long time) {
        this.macAddr = macAddr;
        this.scanData = scanData;
        this.time = time;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public String getScanData() {
        return scanData;
    }

    public long getTime() {
        return time;
    }
}
