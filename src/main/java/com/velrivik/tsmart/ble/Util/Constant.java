package com.velrivik.tsmart.ble.Util;

import java.util.UUID;

public class Constant {
    // The battery's service, advertised as a 16-bit UUID
    public static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    // Notify + write: the battery's frames arrive here and the app's new-protocol frames go here
    public static final UUID UUID_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    // Write: new name bytes followed by one length byte
    public static final UUID UUID_RENAME = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    // Folder under getExternalFilesDir(null) that holds the firmware files
    public static final String UPDATE_FILE_PARENT = "update";
}
