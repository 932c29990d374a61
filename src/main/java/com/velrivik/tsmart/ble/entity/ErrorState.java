package com.velrivik.tsmart.ble.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * REALTIMEDATA sub 0x72 (ERRSTATE), whole payload:
 * [0] pack | [1] sub | [2] state1 u8 | [3] state2 u8   (4 bytes)
 * state1: 0x01/0x02 over-current charge, 0x04/0x08 over-current discharge, 0x10 high temp charge,
 * 0x20 low temp charge, 0x40 high temp discharge, 0x80 low temp discharge;
 * state2: 0x02 high voltage, 0x04 low voltage.
 */
public class ErrorState implements Parcelable {
    public int state1;
    public int state2;

    public ErrorState() {
    }

    protected ErrorState(Parcel in) {
        state1 = in.readInt();
        state2 = in.readInt();
    }

    /** A payload shorter than 4 bytes is ignored. */
    public void parseData(byte[] datas) {
        if (datas.length < 4) {
            return;
        }
        state1 = datas[2] & 0xFF;
        state2 = datas[3] & 0xFF;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state1);
        dest.writeInt(state2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ErrorState> CREATOR = new Creator<ErrorState>() {
        @Override
        public ErrorState createFromParcel(Parcel in) {
            return new ErrorState(in);
        }

        @Override
        public ErrorState[] newArray(int size) {
            return new ErrorState[size];
        }
    };
}
