/*
 * Splits a nine-byte payload into a four-byte software version, a four-byte hardware version and a
 * type byte. Payloads of any other length leave all three fields unchanged.
 */
package com.velrivik.tsmart.ble.entity;

public class  Version {
    /**
     * 软件版本号： 4字节
     * 硬件版本号： 4字节
     * 类型： 1字节
     */

    public byte[] softVersion;
    public byte[] hardVersion;
    public byte type;

    public void paraseData(byte[] datas) {
        if (datas.length != 9) {
            return;
        }

        softVersion = new byte[4];
        hardVersion = new byte[4];

        System.arraycopy(datas, 0, softVersion, 0, 4);
        System.arraycopy(datas, 4, hardVersion, 0, 4);

        type = datas[8];
    }

}
