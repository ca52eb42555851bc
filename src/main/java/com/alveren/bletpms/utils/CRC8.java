package com.alveren.bletpms.utils;

public class CRC8 {
    /**
     * CRC-8：多项式 0x07，初值 0x00，不反转，无结果异或
     */
    public static byte calc(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    /**
     * 本产品传感器的 MAC 地址：格式正确，且最后一个字节是前五个字节的 CRC-8
     */
    public static boolean checkMacAddr(String macAddr) {
        if (macAddr == null || !macAddr.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            return false;
        }
        byte[] mac = DetectUtil.HexString2Bytes(macAddr.replace(":", ""));
        return calc(mac, 5) == mac[5];
    }
}
