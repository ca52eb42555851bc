package com.alveren.bletpms.bean;

/**
 * 一帧传感器数据的解析结果，disP / disT / disV 为按所选单位显示的文字
 */
public class DealBean {
    private final byte stateByte;
    private final float psiVal;
    private final byte tempByte;
    private final float volVal;
    private final String disP;
    private final String disT;
    private final String disV;

    public DealBean(byte stateByte, float psiVal, byte tempByte, float volVal, String disP, String disT, String disV) {
        this.stateByte = stateByte;
        this.psiVal = psiVal;
        this.tempByte = tempByte;
        this.volVal = volVal;
        this.disP = disP;
        this.disT = disT;
        this.disV = disV;
    }

    public byte getStateByte() {
        return stateByte;
    }

    public float getPsiVal() {
        return psiVal;
    }

    /** 温度 °C，有符号 */
    public byte getTempByte() {
        return tempByte;
    }

    public float getVolVal() {
        return volVal;
    }

    public String getDisP() {
        return disP;
    }

    public String getDisT() {
        return disT;
    }

    public String getDisV() {
        return disV;
    }
}
