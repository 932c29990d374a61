package com.velrivik.tsmart.ble.entity;

import com.velrivik.tsmart.ble.Util.NumberUtil;

/**
 * Reply payload to DEVICEREQUESTDATE (0xE0), big-endian:
 * targVersion (4 bytes) | md5 of the file (16 bytes) | size u32 (file size)   (24 bytes)
 */
public class DeviceNotifyUpdateData {
    public byte[] targVersion; // 4 bytes
    public byte[] md5;         // 16 bytes
    public int size;           // file size in bytes

    public byte[] getDatas() {
        byte[] datas = new byte[24];
        System.arraycopy(targVersion, 0, datas, 0, 4);
        System.arraycopy(md5, 0, datas, 4, 16);
        System.arraycopy(NumberUtil.int2byte(size), 0, datas, 20, 4);
        return datas;
    }
}
