package com.velrivik.tsmart.ble.Util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BleUtil {

    /**
     * Stops every scan the LE scanner still has registered (its private mLeScanClients map), so a
     * scan that failed with "application registration failed" (error 2) can be started again.
     */
    @SuppressWarnings("deprecation")
    public static void releaseAllScanClient() {
        try {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            Field field = BluetoothLeScanner.class.getDeclaredField("mLeScanClients");
            field.setAccessible(true);
            Map<?, ?> clients = (Map<?, ?>) field.get(scanner);
            for (Object callback : new ArrayList<>(clients.keySet())) {
                scanner.stopScan((ScanCallback) callback);
            }
        } catch (Exception e) {
            Log.e("BleUtil", "releaseAllScanClient failed", e);
        }
    }
}
