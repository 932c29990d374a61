package com.velrivik.lib.ble.callbacks;

import com.velrivik.lib.ble.entity.BleData;

public interface BleReceiveDataCallback {
    /** A notification (isRead false) or a read response (isRead true), on the Bluetooth thread. */
    void onBleReceive(BleData data);
}
