package com.velrivik.lib.ble.callbacks;

import com.velrivik.lib.ble.entity.BleDevice;

public interface BleScanCallback {
    /** One scan result (a device may be reported many times). */
    void onBleScan(BleDevice device);

    /** The scan time is up and the scan has been stopped. */
    void onBleScanFinish();

    /** The system could not start the scan; error is the ScanCallback error code as text. */
    void onBleScanError(String error);
}
