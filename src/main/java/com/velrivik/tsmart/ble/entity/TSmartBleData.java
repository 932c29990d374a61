/*
 * Builds and parses one framed binary packet made of a two-byte header, a two-byte total length, a
 * two-byte serial number, a control byte, a command byte, the payload and a trailing checksum.
 * packedCmd turns the public fields into a new frame, and unpackedCmd fills the same fields from a
 * received frame and reports whether it is valid. Both compute the checksum the same way.
 */
package com.velrivik.tsmart.ble.entity;

import com.velrivik.tsmart.ble.Util.NumberUtil;

/**
 * 所有数据传输协议
 */
public class TSmartBleData {
    private byte[] head = new byte[]{(byte) 0xAA, (byte) 0x55}; //协议头
    public int length;   //报文长度  (包括2字节协议头+2字节长度+2字节序列号+1字节控制+1字节命令+1字节校验和+N字节数据内容)
    public boolean needAck;    //发送包是否需要回应 一般都需回应
    /**
     * This default is what packedCmd sends unless unpackedCmd has first replaced it with a
     * received serial number.
     */
    private int serialNum = 0x00FF;   //包序列号
    public boolean isResponse;    //是否是回应包
    public byte cmd;      //命令码

    public byte[] playload; //数据内容
    private byte check; //校验和

    public TSmartBleData() {
        needAck = true;
    }

    public TSmartBleData(byte[] playload) {
        needAck = true;
        this.playload = playload;
    }

    /*协议解包*/
    public boolean unpackedCmd(byte[] data) {
        // 最短报文为9字节(无数据内容)
        if(data == null || data.length < 9) {
            return false;
        }

        if((0xff & data[0]) != 0xAA) {
            return false;
        }

        byte[] sizes = new byte[2];
        System.arraycopy(data, 2, sizes, 0, sizes.length);
        length = NumberUtil.bs2short(sizes);
        // The frame must be exactly as long as its length field says, so extra or missing bytes
        // reject it.
        if(data.length!=length) {// 长度一致
            return false;
        }

        //序列号解析
        byte[] se_nums = new byte[2];
        System.arraycopy(data, 4, se_nums, 0, se_nums.length);
        serialNum=NumberUtil.bs2short(se_nums);

        byte control = data[6]; //控制字节
        // Bit 0x80 carries the ack request and bit 0x40 marks a response; the other bits are
        // ignored.
        needAck = 0x80 == (control & 0x80);  //应答标志
        isResponse = 0x40 == (control & 0x40); //回应
        cmd=data[7];

        // The payload is everything between the command byte and the checksum. A 12-byte frame
        // gives 3 payload bytes at indexes 8 to 10 and the checksum at index 11.
        playload = new byte[length - 9];
        System.arraycopy(data, 8, playload, 0, playload.length);
        check = data[8 + playload.length];

        int sum=0;
        for(int i=0; i<length-1; i++) {
            sum = sum + (0xff&data[i]);
        }

        // The checksum is the byte sum XORed with 0x33 and cut to 8 bits. For example, a sum of
        // 0x1FE gives 0x1CD, which is stored as 0xCD.
        byte s=(byte) (sum^0x33);

        return s == check;
    }
    /*协议打包*/
    public byte[] packedCmd() {
        // Also stores the computed length in the field, 9 plus the payload size. playload must be
        // set before this call.
        byte[] cmds = new byte[length=9+playload.length];
        byte control = 0x00;

        System.arraycopy(head, 0, cmds, 0, 2);

        System.arraycopy(NumberUtil.short2byte(length), 0, cmds, 2, 2);

        //序列号拷贝
        System.arraycopy(NumberUtil.short2byte(serialNum), 0, cmds, 4, 2);

        if(needAck) {
            control =(byte) 0x80;
        }
        if(isResponse) {
            control |= 0x40;
        }
        cmds[6]=control;

        cmds[7]=cmd;

        System.arraycopy(playload, 0, cmds, 8, playload.length);
        int p=8+playload.length;
        int sum=0;
        // The sum is formed exactly as in unpackedCmd, so a frame built here passes that check.
        for(int i=0; i<length-1; i++) {
            sum = sum + (0xff&cmds[i]);
        }

        check=(byte) (sum^0x33);
        cmds[p]=check;

        return cmds;
    }
}
