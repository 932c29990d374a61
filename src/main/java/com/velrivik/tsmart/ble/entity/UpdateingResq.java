package com.velrivik.tsmart.ble.entity;

/**
 * Reply payload to REQUESTDATE (0xE1): number (2 bytes, as requested) | chunk data.
 */
public class UpdateingResq {
    public byte[] number; // chunk number, 2 bytes
    public byte[] data;   // chunk bytes

    public byte[] productionDatas() {
        byte[] datas = new byte[number.length + data.length];
        System.arraycopy(number, 0, datas, 0, number.length);
        System.arraycopy(data, 0, datas, number.length, data.length);
        return datas;
    }
}
