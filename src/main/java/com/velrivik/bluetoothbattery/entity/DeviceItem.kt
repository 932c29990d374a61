/*
 * Holds a Bluetooth device's name, MAC address, RSSI and optional BluetoothDevice handle.
 */
package com.velrivik.bluetoothbattery.entity

import android.bluetooth.BluetoothDevice

class DeviceItem(var name: String, var mac: String, var rssi: Int, var device: BluetoothDevice?)
