package com.velrivik.lib.ble.entity;

import java.util.UUID;

/**
 * Bytes going to or coming from one characteristic.
 */
public class BleData {
    private byte[] data;
    private UUID uuidServices;
    private UUID uuidCharacteristic;
    private boolean needReadCharacteristic; // read the characteristic back after writing it
    private boolean read; // received as a read response, not as a notification

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public UUID getUuidServices() {
        return uuidServices;
    }

    public void setUuidServices(UUID uuidServices) {
        this.uuidServices = uuidServices;
    }

    public UUID getUuidCharacteristic() {
        return uuidCharacteristic;
    }

    public void setUuidCharacteristic(UUID uuidCharacteristic) {
        this.uuidCharacteristic = uuidCharacteristic;
    }

    public boolean isNeedReadCharacteristic() {
        return needReadCharacteristic;
    }

    public void setNeedReadCharacteristic(boolean needReadCharacteristic) {
        this.needReadCharacteristic = needReadCharacteristic;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
