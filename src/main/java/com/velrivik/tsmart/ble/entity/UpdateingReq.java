/*
 * Keeps the two-byte battery number from a request payload; a payload of any other length is
 * ignored and leaves number unchanged.
 */
package com.velrivik.tsmart.ble.entity;

public class UpdateingReq {
  public byte[] number;  // 需要更新的电池编号，  2个字节

  public void parseDatas (byte[] datas) {
    if (datas.length != 2) {
      return;
    }

    number = new byte[2];
    System.arraycopy(datas, 0, number, 0, number.length);
  }

}
