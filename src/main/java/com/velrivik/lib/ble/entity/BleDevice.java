package com.velrivik.lib.ble.entity;

import android.bluetooth.BluetoothDevice;

/**
 * One scan result: name (advertised name, else the device's name), address, signal strength and
 * the raw advertising bytes.
 */
public class BleDevice {
    private final String name;
    private final String mac;
    private final int rssi;
    private final byte[] scanRecord;
    private final BluetoothDevice device;

    public BleDevice(String name, String mac, int rssi, byte[] scanRecord, BluetoothDevice device) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
