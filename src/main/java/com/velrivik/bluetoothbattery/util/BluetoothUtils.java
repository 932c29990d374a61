/*
 * Static helpers that reach Bluetooth methods by name through reflection, on BluetoothDevice,
 * BluetoothAdapter and the BluetoothGatt held by BleManager. The two battery helpers only write
 * each connected device's level to the log and return nothing. startFetch asks a device to fetch
 * its service UUIDs. refreshDeviceCache returns whether the GATT cache refresh reported success.
 */
package com.velrivik.bluetoothbattery.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.velrivik.lib.ble.BleManager;

import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothUtils {
    /**
     * 通过反射连接上的蓝牙获取电量值
     * */
    public static void getbattery(BluetoothDevice device){
        // getDeclaredMethod with setAccessible also finds non-public methods. Any exception,
        // including a failed lookup or invoke, is swallowed with no log, so a failure shows up
        // only as a missing log line.
        try {
            Method battery = BluetoothDevice.class.getDeclaredMethod("getBatteryLevel");
            battery.setAccessible(true);
            Method isconnect = BluetoothDevice.class.getDeclaredMethod("isConnected");
            isconnect.setAccessible(true);
            boolean connectState = (boolean) isconnect.invoke(device);
            int level = (int) battery.invoke(device);
            if(device != null && level > 0 && connectState){
                Log.e("dddd",device.getName() +"    电量:  "+ level);
            }
        }catch (Exception e){}
    }

    /**
     * 通过蓝牙适配器获取连接的蓝牙设备，在通过反射方式获取电量值
     * */
    public static void getBluetoothDeviceBattery() {
        // 获取蓝牙适配器
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter state is read reflectively. Bonded devices are scanned only when it equals
        // STATE_CONNECTED; otherwise just a message is logged.
        try {
            // 获取蓝牙适配器连接状态
            Method metGetConnState= BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            metGetConnState.setAccessible(true);
            int btConn = (int) metGetConnState.invoke(bluetoothAdapter);
            if (btConn == BluetoothAdapter.STATE_CONNECTED) {
                // 获取已经配对的蓝牙设备
                Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();
                // The reflective lookups repeat for each bonded device. A device is logged only
                // when it reports itself connected and its level is above zero.
                for (BluetoothDevice device : bluetoothDevices) {
                    Method battery = BluetoothDevice.class.getDeclaredMethod("getBatteryLevel");
                    battery.setAccessible(true);
                    Method isconnect = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    isconnect.setAccessible(true);
                    boolean connectState = (boolean) isconnect.invoke(device);
                    int level = (int) battery.invoke(device);
                    if(device != null && level > 0 && connectState){
                        Log.e("dddd",device.getName() +"    电量:  "+ level);
                    }
                }
            } else {
                Log.e("dddd","No Connected Bluetooth Devices Found");
            }

        } catch (Exception e) {
            // One failing device ends the whole loop, since the try wraps every iteration.
            e.printStackTrace();
        }
    }

    /**
     * 获取 uuid 通过反射调用api
     * */
    public static void startFetch(BluetoothDevice device) {
        Class<?> cls = null;
        try {
            // Each of the three stages logs its own failure and leaves its variable null, so the
            // later stages are skipped rather than thrown.
            cls = Class.forName("android.bluetooth.BluetoothDevice");
        } catch (ClassNotFoundException e) {
            Log.e("CTAG", "android.bluetooth.BluetoothDevice not found.");
        }

        Method fetchUuidsWithSdp = null;
        if (cls != null) {
            try {
                // getMethod, unlike the getDeclaredMethod calls above, finds only public methods.
                fetchUuidsWithSdp = cls.getMethod("fetchUuidsWithSdp");
            } catch (NoSuchMethodException e) {
                Log.e("CTAG", "fetchUuidsWithSdp not found.");
            }
        }

        if (fetchUuidsWithSdp != null) {
            try {
                fetchUuidsWithSdp.invoke(device);
            } catch (Exception e) {
                Log.e("CTAG", "Failed to invoke fetchUuidsWithSdp method.");
            }
        }
    }

    //清除手机上已经连接的蓝牙设备的信息
    public static boolean refreshDeviceCache() {
        // This works on whatever GATT the BleManager singleton currently holds; with none it
        // returns false without trying.
        BluetoothGatt gatt = BleManager.instance().getGatt();
        if (gatt != null) {
            try {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    // The Boolean result is unboxed; any exception is logged and falls through to
                    // false.
                    return (Boolean) refresh.invoke(gatt);
                }
            } catch (Exception e) {
                Log.e("refreshDeviceCache", "An exception occured while refreshing device");
            }
        }
        return false;
    }

}
