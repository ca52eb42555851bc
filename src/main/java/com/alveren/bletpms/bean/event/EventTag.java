package com.alveren.bletpms.bean.event;

public enum EventTag {
    // 切换语言，界面重建
    CHANGEED_LANGUAGE,
    // 传感器长时间未收到数据，data 为其 MAC 地址
    MAC_CONN_ERROR,
    // 通知扫描服务开始扫描
    Notice_Service_Start_Scan
}
