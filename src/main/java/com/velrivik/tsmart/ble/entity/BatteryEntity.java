/*
 * Holds one battery's Bluetooth device, identity strings and telemetry values, and carries them
 * between Android components as a Parcelable. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, so the two must always change together. Most values arrive
 * through setters after construction. equals identifies a battery by its MAC address and name.
 */
package com.velrivik.tsmart.ble.entity;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BatteryEntity implements Parcelable {

    private BluetoothDevice device;  //蓝牙 device

    private String name;  //名称
    private String version; //当前固件版本号
    private int hardNum;
    private int mCurrent;  //电池充放电电流大小
    private int mVoltage;  //电池总电压
    private int mCapacity;  //电池满容量
    private int mCycles;  //电池循环次数
    private int mStatus;  //电池状态
    private int mSoc;  //电池SOC值
    private int mTemperature;  //电池温度
    /**
     * Set only by the public constructor or restored from a Parcel; there is no setter, so an
     * instance keeps its discovery-time signal strength.
     */
    private int rssi;
    private int mBatteryType;   //电池类型
    private ErrorState errorState; //电池故障状态
    private boolean isCustomDevice; //是否个性化设置设备
    private Voltages voltages;
    private VoltagesOther voltagesOther;
    private BatteryNum batteryNum;
    private String msg;

    /**
     * Written only by setmCapacity, alongside mCapacity, or restored from a Parcel; otherwise it
     * stays 0.
     */
    private int mCapacityOld1=0;//历史电池容量(1)
    private int afeStatus=0; //AFE 状态

    /**
     * The version argument is not stored, so version stays null until setVersion is called.
     * Numeric fields start at 0 and object fields at null.
     */
    public BatteryEntity(String name, String version, int rssi, BluetoothDevice device) {
        this.name = name;
        this.rssi = rssi;
        this.device = device;
    }

    /**
     * Reads follow the exact sequence of writeToParcel. Adding, removing or reordering a field on
     * one side only shifts every later value, for example reading the name string as the version.
     */
    protected BatteryEntity(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        name = in.readString();
        version = in.readString();
        hardNum = in.readInt();
        mCurrent = in.readInt();
        mVoltage = in.readInt();
        mCapacity = in.readInt();
        mCycles = in.readInt();
        mStatus = in.readInt();
        mSoc = in.readInt();
        mTemperature = in.readInt();
        rssi = in.readInt();
        mBatteryType=in.readInt();
        errorState=in.readParcelable(ErrorState.class.getClassLoader());
        voltages=in.readParcelable(Voltages.class.getClassLoader());
        voltagesOther=in.readParcelable(VoltagesOther.class.getClassLoader());
        batteryNum=in.readParcelable(BatteryNum.class.getClassLoader());
        // The boolean travels as one byte, and any nonzero byte reads as true.
        isCustomDevice = in.readByte() != 0;
        msg=in.readString();
        mCapacityOld1 = in.readInt();
        afeStatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeString(name);
        dest.writeString(version);
        dest.writeInt(hardNum);
        dest.writeInt(mCurrent);
        dest.writeInt(mVoltage);
        dest.writeInt(mCapacity);
        dest.writeInt(mCycles);
        dest.writeInt(mStatus);
        dest.writeInt(mSoc);
        dest.writeInt(mTemperature);
        dest.writeInt(rssi);
        dest.writeInt(mBatteryType);
        dest.writeParcelable(errorState,flags);
        dest.writeParcelable(voltages,flags);
        dest.writeParcelable(voltagesOther,flags);
        dest.writeParcelable(batteryNum,flags);
        // Writes true as 1 and false as 0, which matches the nonzero check in the Parcel
        // constructor.
        dest.writeByte((byte) (isCustomDevice ? 1 : 0));
        dest.writeString(msg);
        dest.writeInt(mCapacityOld1);
        dest.writeInt(afeStatus);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field needs special marshalling flags such as a file descriptor.
        return 0;
    }

    public boolean isCustomDevice() {
        return isCustomDevice;
    }

    public void setCustomDevice(boolean customDevice) {
        isCustomDevice = customDevice;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances and arrays from
     * a Parcel, so the field name must stay as it is.
     */
    public static final Creator<BatteryEntity> CREATOR = new Creator<BatteryEntity>() {
        @Override
        public BatteryEntity createFromParcel(Parcel in) {
            return new BatteryEntity(in);
        }

        @Override
        public BatteryEntity[] newArray(int size) {
            return new BatteryEntity[size];
        }
    };

    public int getmBatteryType() {
        return mBatteryType;
    }

    public int getHardNum() {
        return hardNum;
    }

    public void setHardNum(int hardNum) {
        this.hardNum = hardNum;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public void setErrorState(ErrorState errorState) {
        this.errorState = errorState;
    }

    public Voltages getVoltages() {
        return voltages;
    }

    public void setVoltages(Voltages voltages) {
        this.voltages = voltages;
    }

    public VoltagesOther getVoltagesOther() {
        return voltagesOther;
    }

    public void setVoltagesOther(VoltagesOther voltagesOther) {
        this.voltagesOther = voltagesOther;
    }

    public int getmCurrent() {
        return mCurrent;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setmCurrent(int mCurrent) {
        this.mCurrent = mCurrent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to an empty string when no device is set, so callers such as equals always get a
     * non-null string from here.
     */
    public String getMac() {
        return device != null? device.getAddress(): "";
    }

    public int getmVoltage() {
        return mVoltage;
    }

    public void setmVoltage(int mVoltage) {
        this.mVoltage = mVoltage;
    }

    public int getRssi() {
        return rssi;
    }

    public int getmCapacity() {
        return mCapacity;
    }

    /**
     * Also copies the value into mCapacityOld1, so after this call getmCapacityOld1 returns the
     * same number as getmCapacity. For example, setmCapacity(5000) makes both getters return 5000.
     */
    public void setmCapacity(int mCapacity) {
        this.mCapacityOld1 = mCapacity;
        this.mCapacity = mCapacity;
    }

    public int getmCycles() {
        return mCycles;
    }

    public void setmCycles(int mCycles) {
        this.mCycles = mCycles;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public int getmSoc() {
        return mSoc;
    }

    public void setmSoc(int mSoc) {
        this.mSoc = mSoc;
    }

    public int getmTemperature() {
        return mTemperature;
    }

    public void setmTemperature(int mTemperature) {
        this.mTemperature = mTemperature;
    }

    public void setmBatteryType(int mBatteryType) {
        this.mBatteryType = mBatteryType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getmCapacityOld1() {
        return mCapacityOld1;
    }

    public int getAfeStatus() {
        return afeStatus;
    }

    public void setAfeStatus(int afeStatus) {
        this.afeStatus = afeStatus;
    }

    public BatteryNum getBatteryNum() {
        return batteryNum;
    }

    public void setBatteryNum(BatteryNum batteryNum) {
        this.batteryNum = batteryNum;
    }

    @Override
    public boolean equals(Object obj) {
        BatteryEntity other= (BatteryEntity) obj;
        // Compares getMac values first, so two entities without a device both compare "" and are
        // then told apart only by name.
        return this.getMac().equals(other.getMac()) && this.name.equals(other.name);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

}
