package com.velrivik.tsmart.ble.entity;

import com.velrivik.tsmart.ble.Util.NumberUtil;

/**
 * REALTIMEDATA sub 0x80 (CELLTEM), whole payload, big-endian:
 * [0] pack | [1] sub | [2-17] tem1..tem8 u16 each (degrees C + 2731; 0 = no sensor)   (18 bytes)
 */
public class Temperature {
    public int tem1;
    public int tem2;
    public int tem3;
    public int tem4;
    public int tem5;
    public int tem6;
    public int tem7;
    public int tem8;

    /** A payload shorter than 18 bytes is ignored. */
    public void paraseDatas(byte[] datas) {
        if (datas.length < 18) {
            return;
        }
        tem1 = u16(datas, 2);
        tem2 = u16(datas, 4);
        tem3 = u16(datas, 6);
        tem4 = u16(datas, 8);
        tem5 = u16(datas, 10);
        tem6 = u16(datas, 12);
        tem7 = u16(datas, 14);
        tem8 = u16(datas, 16);
    }

    private static int u16(byte[] datas, int offset) {
        return NumberUtil.bs2short(new byte[]{datas[offset], datas[offset + 1]}) & 0xFFFF;
    }
}
