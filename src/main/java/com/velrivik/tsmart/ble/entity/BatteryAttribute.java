package com.velrivik.tsmart.ble.entity;

import com.velrivik.tsmart.ble.Util.NumberUtil;

/**
 * REALTIMEDATA sub 0x90 (BATTERYSTATE), whole payload, big-endian:
 * [0] pack | [1] sub | [2] state u8 | [3] customerCode u8 | [4-5] voltage u16 (10 mV) |
 * [6-9] current s32 (mA, + charging) | [10-11] chargeTime u16 (min) | [12-13] disChargeTime u16 (min)
 * (14 bytes)
 */
public class BatteryAttribute {
    public int state;         // 0 idle, 1 charging, 2 discharging, 3 heating, 4 bootload
    public int customerCode;
    public int voltage;       // 10 mV units
    public int current;       // mA, positive while charging
    public int chargeTime;    // minutes to full
    public int disChargeTime; // minutes to empty

    /** A payload shorter than 14 bytes is ignored. */
    public void parseDatas(byte[] datas) {
        if (datas.length < 14) {
            return;
        }
        state = datas[2] & 0xFF;
        customerCode = datas[3] & 0xFF;
        voltage = NumberUtil.bs2short(new byte[]{datas[4], datas[5]}) & 0xFFFF;
        current = NumberUtil.bs2int(new byte[]{datas[6], datas[7], datas[8], datas[9]});
        chargeTime = NumberUtil.bs2short(new byte[]{datas[10], datas[11]}) & 0xFFFF;
        disChargeTime = NumberUtil.bs2short(new byte[]{datas[12], datas[13]}) & 0xFFFF;
    }
}
