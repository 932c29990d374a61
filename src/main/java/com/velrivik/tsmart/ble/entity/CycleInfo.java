package com.velrivik.tsmart.ble.entity;

import com.velrivik.tsmart.ble.Util.NumberUtil;

/**
 * REALTIMEDATA sub 0x71 (CYCLE), whole payload, big-endian:
 * [0] pack | [1] sub | [2-3] soc u16 (%) | [4-7] fcc u32 (mAh) | [8-9] cycles u16   (10 bytes)
 */
public class CycleInfo {
    public int soc;    // state of charge, %
    public int fcc;    // full charge capacity, mAh
    public int cycles; // charge cycles

    /** A payload shorter than 10 bytes is ignored. */
    public void praseData(byte[] datas) {
        if (datas.length < 10) {
            return;
        }
        soc = NumberUtil.bs2short(new byte[]{datas[2], datas[3]}) & 0xFFFF;
        fcc = NumberUtil.bs2int(new byte[]{datas[4], datas[5], datas[6], datas[7]});
        cycles = NumberUtil.bs2short(new byte[]{datas[8], datas[9]}) & 0xFFFF;
    }
}
