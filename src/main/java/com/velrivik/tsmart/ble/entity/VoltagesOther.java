package com.velrivik.tsmart.ble.entity;

import android.os.Parcel;

/**
 * REALTIMEDATA sub 0x76 (CELLVOLOTHER), whole payload, laid out as CELLVOL:
 * [0] pack | [1] sub | [2-17] voltage1..voltage8 u16 each (mV, cells 9-16; 0 = no cell)   (18 bytes)
 */
public class VoltagesOther extends Voltages {

    public VoltagesOther() {
    }

    protected VoltagesOther(Parcel in) {
        super(in);
    }

    public static final Creator<VoltagesOther> CREATOR = new Creator<VoltagesOther>() {
        @Override
        public VoltagesOther createFromParcel(Parcel in) {
            return new VoltagesOther(in);
        }

        @Override
        public VoltagesOther[] newArray(int size) {
            return new VoltagesOther[size];
        }
    };
}
