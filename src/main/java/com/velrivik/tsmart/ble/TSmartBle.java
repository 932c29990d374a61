package com.velrivik.tsmart.ble;

import com.velrivik.lib.ble.BleManager;
import com.velrivik.lib.ble.entity.BleData;
import com.velrivik.tsmart.ble.Util.Constant;

public class TSmartBle {

    /**
     * Writes one packed frame (TSmartBleData.packedCmd) to the battery's notify/write
     * characteristic, without reading it back. Nothing is sent while there is no connection.
     */
    public static void sendData(byte[] bytes) {
        BleData data = new BleData();
        data.setData(bytes);
        data.setUuidServices(Constant.UUID_SERVICE);
        data.setUuidCharacteristic(Constant.UUID_NOTIFY);
        data.setNeedReadCharacteristic(false);
        BleManager.instance().send(data);
    }
}
