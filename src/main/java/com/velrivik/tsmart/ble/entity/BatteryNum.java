package com.velrivik.tsmart.ble.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * REALTIMEDATA sub 0x70 (NUMBER), whole payload:
 * [0] pack | [1] sub | [2] cellNum u8 | [3] temNum u8   (4 bytes)
 */
public class BatteryNum implements Parcelable {
    public int cellNum; // number of cells
    public int temNum;  // number of temperature sensors

    public BatteryNum() {
    }

    protected BatteryNum(Parcel in) {
        cellNum = in.readInt();
        temNum = in.readInt();
    }

    /** A payload shorter than 4 bytes is ignored. */
    public void parseData(byte[] datas) {
        if (datas.length < 4) {
            return;
        }
        cellNum = datas[2] & 0xFF;
        temNum = datas[3] & 0xFF;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cellNum);
        dest.writeInt(temNum);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BatteryNum> CREATOR = new Creator<BatteryNum>() {
        @Override
        public BatteryNum createFromParcel(Parcel in) {
            return new BatteryNum(in);
        }

        @Override
        public BatteryNum[] newArray(int size) {
            return new BatteryNum[size];
        }
    };
}
