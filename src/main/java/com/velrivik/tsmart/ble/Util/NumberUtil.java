/*
 * Converts between Java numbers, byte arrays, hex and BCD text and dotted version strings, and
 * parses BLE advertising payloads into a ParsedAd. Every multi-byte conversion here is big-endian,
 * except parseData, which reads little-endian fields as the advertising format requires. The
 * methods are stateless and independent, and several form inverse pairs: int2byte with bs2int,
 * str2hexbyte with bytesPrintString's hex digits, and strVer2bytes with bytesVer2Str.
 */
package com.velrivik.tsmart.ble.Util;

import com.velrivik.tsmart.ble.entity.ParsedAd;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;
import java.util.UUID;

public class NumberUtil {


    /**
     * short 转 byte 数组
     *
     * @param s
     * @return
     */
    public static byte[] shortToByteArray(short s) {
        byte[] targets = new byte[2];

        for (int i = 0; i < targets.length; i++) {
            // Big-endian: i = 0 takes bits 8-15 and i = 1 takes bits 0-7, so 0x1234 gives {0x12,
            // 0x34}.
            int offset = (targets.length - 1 - i) * 8;
            targets[i] = (byte)((s >>> offset) & 0xff);
        }

        return targets;
    }



    /**
     * 把byte数组转int
     *
     * @param bytes
     * @return
     */
    public static int bs2int(byte[] bytes) {
        // Combines four bytes big-endian, with the first byte highest, so {0, 0, 1, 2} gives 258.
        // A null array throws NullPointerException, and any length other than 4 throws
        // NumberFormatException.
        Objects.requireNonNull(bytes, "bytes is null");
        if(bytes.length != 4) {
            throw new NumberFormatException("bytes's length must be four ");
        } else {
            int result = 0;

            for(int i = 0; i < bytes.length; ++i) {
                // The mask keeps each byte from sign-extending; without it a byte 0x80 would OR 24
                // one-bits into the result.
                result = result << 8 | bytes[i] & 255;
            }

            return result;
        }
    }

    /**
     * Same as bs2int, but it builds into a long, so the value is never negative: {0xFF, 0xFF,
     * 0xFF, 0xFF} gives 4294967295 where bs2int gives -1.
     */
    public static long bs2long(byte[] bytes)
    {
        Objects.requireNonNull(bytes, "bytes is null");
        if (bytes.length != 4)
        {
            throw new NumberFormatException("bytes's length must be four ");
        }
        long result = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            result = result << 8 | (bytes[i] & 0xFF);
        }
        return result;
    }

    /**
     * 把byte数组转short
     * @param bytes
     * @return
     */
    public static short bs2short(byte[] bytes) {
        // Takes exactly two bytes, big-endian, so {0x12, 0x34} gives 0x1234. Results of 0x8000 and
        // above come out negative.
        Objects.requireNonNull(bytes, "bytes is null");
        if(bytes.length != 2) {
            throw new NumberFormatException("bytes's length must be four ");
        } else {
            short result = 0;

            for(int i = 0; i < bytes.length; ++i) {
                result = (short) (result << 8 | bytes[i] & 255);
            }

            return result;
        }
    }

    /**
     * byte数组转成 "0x00, " 格式的十六进制字符串
     *
     * @param bytes
     * @return
     */
    public static String bytesPrintString(byte[] bytes)
    {
        // Null and empty input both give "". Otherwise each byte becomes two lowercase hex digits,
        // and a separator follows every byte, including the last: {0x0A, 0xFF} gives "0x0a, 0xff,
        // ".
        StringBuffer sbs = new StringBuffer("");
        if (bytes == null)
        {
            return sbs.toString();
        }
        if (bytes.length == 0)
        {
            return sbs.toString();
        }
        for (int i = 0; i < bytes.length; i++)
        {
            String strs = Integer.toHexString(bytes[i] & 0xFF);
            if (strs.length() == 1)
            {
                sbs.append("0x0").append(strs).append(", ");
            }
            else
            {
                sbs.append("0x").append(strs).append(", ");
            }
        }
        return sbs.toString();
    }

    /**
     * Each nibble is appended as a decimal number, high nibble first, so {0x01, 0x23} builds
     * "0123". Only one leading '0' is then dropped, giving "123". A nibble above 9 appends two
     * digits, so 0xC0 gives "120".
     */
    public static String bcd2Str(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append((byte) ((b[i] & 0xf0) >>> 4));
            sb.append((byte) (b[i] & 0xf));
        }

        if(sb.toString().substring(0,1).equalsIgnoreCase("0")){
            return sb.toString().substring(1);
        }else{
            return sb.toString();
        }
    }

    public static byte[] str2hexbyte(String hexString){
        // Every two characters become one byte, so a trailing odd character is ignored: "0aFF"
        // gives {0x0A, (byte) 0xFF}. Non-hex characters throw NumberFormatException.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0,j = 0; i < bytes.length; i++,j+=2) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(j,j+2),16);
        }
        return bytes;
    }

    public static byte[] strVer2bytes(String version) {
        String[] verStrings = version.split("\\.");
        byte[] verBytes = new byte[4];

        if (verStrings.length == 3) {
            for (int i = 0; i < 3; i++) {
                verBytes[i + 1] = Byte.valueOf(verStrings[i]);
            }
        }else if (verStrings.length == 4) {
            for (int i = 0; i < 4; i++) {
                verBytes[i] = Byte.valueOf(verStrings[i]);
            }
        }
        return verBytes;
    }

    /**
     * 版本bytes转string xx.xx.xx.xx
     * 首字节为0时只转后三位
     * @param bytes
     * @return
     */
    public static String bytesVer2Str(byte[] bytes) {
        // A zero first byte marks a three-part version, which matches strVer2bytes. Bytes print as
        // signed values, so 0xC8 prints as -56. The input needs at least four bytes.
        if (bytes[0] == 0) {
            return bytes[1] + "." + bytes[2] + "." + bytes[3];
        } else {
            return bytes[0] + "." + bytes[1] + "." + bytes[2] + "." + bytes[3];
        }
    }






    /**
     * 广播数据帧格式规定如下：  | len0 | type0 | value0|  | len1 | type1 | value1|.........
     * len值为包括type字节在内的每一个有用数据段的字节数；
     * type值详见下面代码注释
     * value是实际有用的数据段，有type值来决定其内容格式
     *
     * @param bytes
     * @return
     */
    public static ParsedAd parseData(byte[] bytes) {
        // Walks the advertising structures in order. For {0x02, 0x01, 0x06, 0x03, 0x03, 0x0F,
        // 0x18}, the first structure has len 2 and sets flags to 6. The second has len 3, type 3,
        // and reads 0x180F little-endian into UUID 0000180f-0000-1000-8000-00805f9b34fb, after
        // which nothing remains.
        ParsedAd parsedAd = new ParsedAd();
        //Process a new ad payload
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // A trailing structure of one or two bytes is not parsed, because the loop needs more than
        // two bytes left.
        while (buffer.remaining() > 2) {
            byte len = buffer.get(); //len值为包括type字节在内的每一个有用数据段的字节数
            if (len == 0) break;
            byte type = buffer.get();
            // From here on, len counts only the value bytes; each case subtracts what it reads.
            len -= 1;
            switch (type) {
                case 0x01: //Flags
                    parsedAd.flags = buffer.get();
                    len--;
                    break;
                case 0x02: //Partial list of 16-bit UUIDs
                case 0x03: //Complete list of 16-bit UUIDs
                    while (len >= 2) {
                        // Each UUID read replaces the field, so only the last one in the payload
                        // is kept.
                        parsedAd.uuids = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort()));
                        len -= 2;
                    }
                    break;
                case 0x04: //Partial list of 32-bit UUIDs
                case 0x05: //Complete list of 32-bit UUIDs
                    while (len >= 4) {
                        parsedAd.uuids = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getInt()));
                        len -= 4;
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                case 0x15:// List of 128-bit Service Solicitation UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        // Little endian: the lower 8 bytes come first.
                        long leastSignificantBit = buffer.getLong();
                        long mostSignificantBit = buffer.getLong();
                        // The UUID constructor takes the most significant half first, which is why
                        // the two reads are swapped here.
                        parsedAd.uuids = new UUID(mostSignificantBit, leastSignificantBit);
                        len -= 16;
                    }
                    break;
                case 0x08: //Short local device name
                case 0x09: //Complete local device name
                    byte nameBytes[] = new byte[len];
                    buffer.get(nameBytes, 0, len);
                    len = 0;
                    // The name is decoded with the platform default charset. trim() removes
                    // leading and trailing characters at or below U+0020, including NUL padding.
                    parsedAd.localName = new String(nameBytes).trim();
                    break;
                case (byte) 0xFF:
                    // Only the first two value bytes are read, as a little-endian 16-bit value.
                    // Any remaining manufacturer data is skipped below.
                    parsedAd.manufacturer = buffer.getShort();
                    len -= 2;
                    break;
                case 0x14:// List of 16-bit Service Solicitation UUIDs
                    while (len >= 2) {
                        parsedAd.uuids = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort()));
                        len -= 2;
                    }
                    break;

                default:
                    break;
            }
            // Skips any value bytes the case did not read, including whole structures of types
            // handled by default, so the next iteration starts on a length byte.
            if (len > 0) {
                buffer.position(buffer.position() + len);
            }
        }
        return parsedAd;
    }

    /**
     * int转byte[]
     *
     * @param res
     * @return
     */
    public static byte[] int2byte(int res) {
        // Big-endian inverse of bs2int: 258 gives {0, 0, 1, 2}.
        byte[] targets = new byte[4];

        targets[3] = (byte) (res & 0xff);// 最低位
        targets[2] = (byte) ((res >> 8) & 0xff);// 次低位
        targets[1] = (byte) ((res >> 16) & 0xff);// 次高位
        targets[0] = (byte) (res >>> 24);// 最高位,无符号右移。
        return targets;
    }

    /**
     * Keeps only the low 16 bits of the int, big-endian, so 0x12345 gives {0x23, 0x45}.
     */
    public static byte[] short2byte(int a) {
        byte[] targets = new byte[2];

        targets[1] = (byte) (a & 0xff);// 最低位
        targets[0] = (byte) ((a >> 8) & 0xff);// 次低位
        return targets;
    }

}
