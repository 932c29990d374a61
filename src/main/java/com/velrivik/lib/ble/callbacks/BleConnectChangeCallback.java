package com.velrivik.lib.ble.callbacks;

public interface BleConnectChangeCallback {
    /** Called on the main thread: 1 connected (services discovered), 0 failed or disconnected, 2 timeout. */
    void onConnectChange(int state);
}
