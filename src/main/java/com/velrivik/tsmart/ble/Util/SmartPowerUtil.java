/*
 * Reassembles frames from BLE notification chunks that may split or join frames, keeping the
 * partial frame in static fields between calls. All callers share one parser state, so chunks of a
 * single stream must arrive in order. broadcastUpdate collects a 114-byte ASCII-hex frame between
 * configurable head and end bytes and verifies its checksum. It then returns the 108-character
 * payload, which handleMessage decodes into a BatteryEntity. unPackData separately collects binary
 * frames whose length comes from their fourth byte. configProtocol and configBuild must be called
 * before feeding data for them to take effect.
 */
package com.velrivik.tsmart.ble.Util;

import android.util.Log;

import com.velrivik.tsmart.ble.entity.BatteryEntity;

import java.util.Arrays;

public class SmartPowerUtil {
    private static final String TAG = "SmartPowerUtil";
    private static final byte SOI = 0x01;
    private static final byte EOI = 0x03;
    private static final byte INFO = 0x02;
    /**
     * Current state of broadcastUpdate. The SOI, INFO and EOI constants double as the states:
     * waiting for a head byte, collecting, and frame complete.
     */
    static byte RecvDataType = SOI;
    /**
     * Next write position in RevBuf.
     */
    static int Revindex = 0;
    /**
     * Position just after the most recent end byte, recorded only while below 110.
     */
    static int end = 0;
    /**
     * Expected total length of the unPackData frame in progress. It is 65 until a frame's fourth
     * byte supplies the real value, and recBuf is fixed at 64 bytes from this initial value.
     */
    static int length = 65;
    static byte[] RevBuf = new byte[115];

    static byte []recBuf = new byte[length - 1];
    static int recIndex = 0;

    static int Status = 0;
    static int Status_Pre = 0;
    static int soc = 0;
    static int soc_pre = 0;
    static int Current = 0;
    static int buildNumber = 0;
    /**
     * Head and end bytes are compared as unsigned values 0-255. When buildNumber is 11, the
     * Default values are accepted as well as the configured ones.
     */
    static int mProtocolHead = 0x5E;
    static int mProtocolEnd = 0;

    static int mProtocolHeadDefault = 0x5E;

    static int mProtocolEndDefault = 0;
    /**
     * When false, unPackData returns an empty array without touching its state.
     */
    static boolean isCustomDevice = true;


    public static void setIsCustomDevice(boolean isCustomDevice) {
        SmartPowerUtil.isCustomDevice = isCustomDevice;
    }

    public static void configProtocol(int head, int end) {
        mProtocolHead = head;
        mProtocolEnd = end;
    }

    public static void configBuild(int buildNumber) {
        SmartPowerUtil.buildNumber = buildNumber;
    }

    public static String broadcastUpdate(byte[] rxBuffer) {

        String sbmsMsg = "";
        if (rxBuffer  == null || rxBuffer.length <= 0) return sbmsMsg;
        for (int rxIndex = 0; rxIndex < rxBuffer.length; rxIndex++) {
            // An index past 114 means no complete frame arrived in time, so the partial frame is
            // discarded and the search for a head byte restarts.
            if (Revindex > 114) { //容错处理
                Revindex = 0;
                end = 0;
                RecvDataType = SOI;
                Arrays.fill(RevBuf, (byte) 0);
            }
            switch (RecvDataType) {
                case SOI:
                    // In SOI, bytes before a head byte are dropped. The head byte itself is stored
                    // at index 0.
                    if ((rxBuffer [rxIndex] & 0xFF) == mProtocolHead || (buildNumber == 11 && (rxBuffer[rxIndex] & 0xFF) == mProtocolHeadDefault)) {
                        RecvDataType = INFO;
                        RevBuf[Revindex++] = rxBuffer[rxIndex];
                    }
                    break;
                case INFO:
                    RevBuf[Revindex++] = rxBuffer[rxIndex];

                    // An end byte completes the frame only when it is the 114th byte stored, at
                    // index 113. An end byte anywhere else is treated as data.
                    if ((rxBuffer[rxIndex] & 0xFF) == mProtocolEnd || (buildNumber == 11 && ((rxBuffer[rxIndex] & 0xFF) == mProtocolEndDefault))) {
                        if (end < 110) {
                            end = Revindex;
                        }
                        if (Revindex == 114) {
                            RecvDataType = EOI;
                        }
                    } else if (((rxBuffer[rxIndex] & 0xFF) == mProtocolHead) || (buildNumber == 11 && ((rxBuffer[rxIndex] & 0xFF) == mProtocolHeadDefault))) {
                        Revindex = 0;// 判断解析出错 复位
                        Arrays.fill(RevBuf, (byte) 0);
                        RevBuf[Revindex++] = rxBuffer[rxIndex];
                    }
                    break;
                // This case runs on the byte after a completed frame, so the frame is processed
                // one byte late. That byte is then rechecked as a possible new head at the end of
                // the case.
                case EOI:
                    end = 114;
                    short Chksum = 0;
                    // With end = 114, i runs over 1, 3, …, 107, summing the 54 byte values encoded
                    // by characters 1-108 into a 16-bit short that wraps on overflow.
                    for (int i = 1; i < end - 5; i += 2) {
                        Chksum += Asciitochar(RevBuf[i], RevBuf[i + 1]);
                    }
                    int temp = Chksum;
                    // The sent checksum is the four characters at indices 109-112, high byte
                    // first: "01A4" gives (0x01 << 8) + 0xA4 = 420.
                    int recvChksum = ((short) Asciitochar(RevBuf[end - 5], RevBuf[end - 4]) << 8) + (short) Asciitochar(RevBuf[end - 3], RevBuf[end - 2]);
                    Log.d(TAG, "broadcastUpdate, Chksum:" + temp + "==" + recvChksum);
                    if (temp == recvChksum) {
                        Log.d(TAG, "broadcastUpdate: success");
                        // The 108 payload characters start after the head byte, leaving out the
                        // checksum and end byte. They are decoded with the default charset.
                        sbmsMsg = new String(RevBuf, 1, 108);

                        // These offsets are one higher than in handleMessage because index 0 holds
                        // the head byte. soc (two bytes) and Current (four bytes) are
                        // little-endian, with the lowest byte's characters first.
                        Status = Asciitochar(RevBuf[37], RevBuf[38]);
                        soc = Asciitochar(RevBuf[31], RevBuf[32]);
                        soc = soc << 8;
                        soc = soc + Asciitochar(RevBuf[29], RevBuf[30]);

                        Current = Asciitochar(RevBuf[15], RevBuf[16]);
                        Current = Current << 8;
                        Current = Current + Asciitochar(RevBuf[13], RevBuf[14]);

                        Current = Current << 8;
                        Current = Current + Asciitochar(RevBuf[11], RevBuf[12]);

                        Current = Current << 8;
                        Current = Current + Asciitochar(RevBuf[9], RevBuf[10]);

                    }
                    // The parser resets whether or not the checksum matched, so a frame that fails
                    // the check is dropped.
                    Revindex = 0;
                    end = 0;
                    RecvDataType = SOI;
                    Arrays.fill(RevBuf, (byte) 0);

                    if ((rxBuffer[rxIndex] & 0xFF) == mProtocolHead || (buildNumber == 11 && ((rxBuffer[rxIndex] & 0xFF) == mProtocolHeadDefault))) {
                        RecvDataType = INFO;
                        RevBuf[Revindex++] = rxBuffer[rxIndex];
                    }
                    break;
            }
        }
    return sbmsMsg;
    }
    /**
     * Returns the last frame completed within this chunk, or an empty array. A partial frame
     * carries over to the next call in recBuf and recIndex.
     */
    public static byte[] unPackData(byte[] rxBytes) {
        byte[] packArray = new byte[0];
        if (rxBytes == null || rxBytes.length<=1||!isCustomDevice) {
            return packArray;
        }
        for (int rxIndex = 0; rxIndex < rxBytes.length; rxIndex++) {
            if ((rxBytes[rxIndex] & 0xFF) == 170) {
                // A byte of 170 that arrives exactly when the frame needs one more byte completes
                // it.
                if (recIndex == length - 1 && recIndex < recBuf.length) {
                    recBuf[recIndex++] = rxBytes[rxIndex];
                    byte[] tmp = new byte[length];
                    System.arraycopy(recBuf, 0, tmp, 0, length);
                    packArray =  tmp;
                    recIndex = 0;
                    Arrays.fill(RevBuf, (byte) 0);
                }else if ((rxIndex != rxBytes.length-1)&&(rxBytes[rxIndex+1] & 0xFF) == 85){
                    recIndex = 0;
                    recBuf[recIndex++] =  rxBytes[rxIndex];
                } else if (recIndex >= recBuf.length) {
                    recIndex = 0;
                    length = 65;
                    Arrays.fill(RevBuf, (byte) 0);
                } else{
                    recBuf[recIndex++] =  rxBytes[rxIndex];
                }
            } else {
                // A full recBuf with no completed frame is discarded, and the expected length
                // returns to 65.
                if (recIndex >= recBuf.length ) {
                    recIndex = 0;
                    length = 65;
                    Arrays.fill(RevBuf, (byte) 0);
                } else {
                    recBuf[recIndex++] =  rxBytes[rxIndex];
                    // The fourth byte is read as a signed value and becomes the frame's total
                    // length.
                    if (recIndex == 4) {
                        length = rxBytes[rxIndex];
                    }
                    // Completes once the stored count reaches length. A length byte of 10 yields a
                    // 10-byte copy right after the tenth byte.
                    if (length <= recIndex&&length>0) {
                        byte[] tmp = new byte[length];
                        System.arraycopy(recBuf, 0, tmp, 0, length);
                        packArray = tmp;
                        recIndex = 0;
                        length = 65;
                        Arrays.fill(RevBuf, (byte) 0);
                    }

                }
            }
        }

        return packArray;
    }

    public static boolean handleMessage(String msg, BatteryEntity mBatteryEntity) {
        // msg is expected in the form broadcastUpdate returns. Messages shorter than 38 characters
        // return false and leave the entity unchanged.
        if (mBatteryEntity == null || msg == null || "".equals(msg)) return false;
        int voltage;
        int current;
        int capacity;
        int cycles;
        int soc;
        int temperature;
        int status;

        byte RevBuf[] = msg.getBytes();
        if (RevBuf.length < 38) return false;
        // Each value is little-endian hex text, lowest byte first: "10270000" gives 0x00002710 =
        // 10000.
        voltage = Asciitochar(RevBuf[6], RevBuf[7]);
        voltage = voltage << 8;
        voltage += Asciitochar(RevBuf[4], RevBuf[5]);
        voltage = voltage << 8;
        voltage += Asciitochar(RevBuf[2], RevBuf[3]);
        voltage = voltage << 8;
        voltage += Asciitochar(RevBuf[0], RevBuf[1]);

        // Four bytes fill the whole int, so a top byte of 0x80 or more yields a negative current.
        current = Asciitochar(RevBuf[14], RevBuf[15]);
        current = current << 8;
        current += Asciitochar(RevBuf[12], RevBuf[13]);
        current = current << 8;
        current += Asciitochar(RevBuf[10], RevBuf[11]);
        current = current << 8;
        current += Asciitochar(RevBuf[8], RevBuf[9]);

        capacity = Asciitochar(RevBuf[22], RevBuf[23]);
        capacity = capacity << 8;
        capacity += Asciitochar(RevBuf[20], RevBuf[21]);
        capacity = capacity << 8;
        capacity += Asciitochar(RevBuf[18], RevBuf[19]);
        capacity = capacity << 8;
        capacity += Asciitochar(RevBuf[16], RevBuf[17]);

        cycles = Asciitochar(RevBuf[26], RevBuf[27]);
        cycles = cycles << 8;
        cycles += Asciitochar(RevBuf[24], RevBuf[25]);

        soc = Asciitochar(RevBuf[30], RevBuf[31]);
        soc = soc << 8;
        soc += Asciitochar(RevBuf[28], RevBuf[29]);

        temperature = Asciitochar(RevBuf[34], RevBuf[35]);
        temperature <<= 8;
        temperature += Asciitochar(RevBuf[32], RevBuf[33]);

        status = Asciitochar(RevBuf[36], RevBuf[37]);
        // AFE status needs bytes 40 and 41
        if (RevBuf.length > 41) {
            mBatteryEntity.setAfeStatus(Asciitochar(RevBuf[40], RevBuf[41]));
        }
        mBatteryEntity.setmVoltage(voltage);
        mBatteryEntity.setmCurrent(current);
        mBatteryEntity.setmSoc(soc);
        mBatteryEntity.setmCapacity(capacity);
        mBatteryEntity.setmCycles(cycles);
        mBatteryEntity.setmStatus(status);
        mBatteryEntity.setmTemperature(temperature);
        // The battery type is taken from the payload length alone.
        mBatteryEntity.setmBatteryType(msg.length());
        mBatteryEntity.setMsg(msg);
        return true;
    }

    /**
     * Only '0'-'9' and uppercase 'A'-'F' are decoded; any other character, lowercase included,
     * counts as 0. 'A','5' gives (10 << 4) + 5 = 165, so results range from 0 to 255.
     */
    public static int Asciitochar(byte Ascii1, byte Ascii2) {
        if ((Ascii1 >= 0x30) && (Ascii1 <= 0x39)) {
            Ascii1 -= 0x30;
        } else if ((Ascii1 >= 'A') && (Ascii1 <= 'F')) {
            Ascii1 -= 'A';
            Ascii1 += 10;
        } else {
            Ascii1 = 0;
        }

        if ((Ascii2 >= 0x30) && (Ascii2 <= 0x39)) {
            Ascii2 -= 0x30;
        } else if ((Ascii2 >= 'A') && (Ascii2 <= 'F')) {
            Ascii2 -= 'A';
            Ascii2 += 10;
        } else {
            Ascii2 = 0;
        }
        return (Ascii1 << 4) + Ascii2;
    }



}
