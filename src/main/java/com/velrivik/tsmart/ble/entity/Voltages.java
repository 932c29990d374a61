/*
 * Parses a CELLVOL payload into eight cell voltages in mV and carries them between Android
 * components as a Parcelable; VoltagesOther reuses the same parsing and parcel layout for cells
 * 9-16. Each value is read big-endian from two bytes, widened to 0..65535 and stored as a float.
 * The parcel constructor and writeToParcel must keep the same field order, because a Parcel
 * carries values in sequence with no field names.
 */
package com.velrivik.tsmart.ble.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrivik.tsmart.ble.Util.NumberUtil;

/**
 * REALTIMEDATA sub 0x75 (CELLVOL), whole payload, big-endian:
 * [0] pack | [1] sub | [2-17] voltage1..voltage8 u16 each (mV, cells 1-8; 0 = no cell)   (18 bytes)
 */
public class Voltages implements Parcelable {
    public float voltage1;
    public float voltage2;
    public float voltage3;
    public float voltage4;
    public float voltage5;
    public float voltage6;
    public float voltage7;
    public float voltage8;

    public Voltages() {
    }

    protected Voltages(Parcel in) {
        voltage1 = in.readFloat();
        voltage2 = in.readFloat();
        voltage3 = in.readFloat();
        voltage4 = in.readFloat();
        voltage5 = in.readFloat();
        voltage6 = in.readFloat();
        voltage7 = in.readFloat();
        voltage8 = in.readFloat();
    }

    /** A payload shorter than 18 bytes is ignored. */
    public void parseDatas(byte[] datas) {
        // On a short payload every field keeps what it held before, so a truncated frame leaves
        // earlier readings in place.
        if (datas.length < 18) {
            return;
        }
        voltage1 = u16(datas, 2);
        voltage2 = u16(datas, 4);
        voltage3 = u16(datas, 6);
        voltage4 = u16(datas, 8);
        voltage5 = u16(datas, 10);
        voltage6 = u16(datas, 12);
        voltage7 = u16(datas, 14);
        voltage8 = u16(datas, 16);
    }

    private static int u16(byte[] datas, int offset) {
        // Masking with 0xFFFF keeps high readings positive: bytes 0x0C 0xE4 give 3300 mV, and 0xFF
        // 0xFF give 65535 rather than -1.
        return NumberUtil.bs2short(new byte[]{datas[offset], datas[offset + 1]}) & 0xFFFF;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(voltage1);
        dest.writeFloat(voltage2);
        dest.writeFloat(voltage3);
        dest.writeFloat(voltage4);
        dest.writeFloat(voltage5);
        dest.writeFloat(voltage6);
        dest.writeFloat(voltage7);
        dest.writeFloat(voltage8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Voltages> CREATOR = new Creator<Voltages>() {
        @Override
        public Voltages createFromParcel(Parcel in) {
            return new Voltages(in);
        }

        @Override
        public Voltages[] newArray(int size) {
            return new Voltages[size];
        }
    };
}
