package com.velrivik.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velrivik.lib.ble.callbacks.BleConnectChangeCallback;
import com.velrivik.lib.ble.callbacks.BleReceiveDataCallback;
import com.velrivik.lib.ble.callbacks.BleScanCallback;
import com.velrivik.lib.ble.entity.BleData;
import com.velrivik.lib.ble.entity.BleDevice;

import java.util.UUID;

/**
 * The app's single BLE link: scanning, one GATT connection, notifications, writes and reads.
 * Connection states go to the connect-change callback on the main thread: 1 connected (services
 * discovered), 0 failed or disconnected, 2 timeout. Received data goes to the receive callback on
 * the Bluetooth thread.
 */
public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private Handler handler;
    private volatile BluetoothGatt gatt;

    private BleScanCallback bleScanCallback;
    private BleConnectChangeCallback bleConnectChangeCallback;
    private BleReceiveDataCallback bleReceiveDataCallback;

    private final Runnable scanFinish = () -> {
        stopScan();
        if (bleScanCallback != null) bleScanCallback.onBleScanFinish();
    };

    // Neither a connection nor a failure came in time: give up on that GATT.
    private final Runnable connectTimeout = () -> {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        if (bleConnectChangeCallback != null) bleConnectChangeCallback.onConnectChange(2);
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            String name = record != null ? record.getDeviceName() : null;
            if (name == null) name = result.getDevice().getName();
            BleDevice device = new BleDevice(name, result.getDevice().getAddress(), result.getRssi(),
                    record != null ? record.getBytes() : new byte[0], result.getDevice());
            if (bleScanCallback != null) bleScanCallback.onBleScan(device);
        }

        @Override
        public void onScanFailed(int errorCode) {
            handler.removeCallbacks(scanFinish);
            if (bleScanCallback != null) bleScanCallback.onBleScanError(String.valueOf(errorCode));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            gatt = g;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                reportConnectChange(0);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            gatt = g;
            reportConnectChange(status == BluetoothGatt.GATT_SUCCESS ? 1 : 0);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            receive(characteristic, characteristic.getValue(), false);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) receive(characteristic, characteristic.getValue(), true);
        }
    };

    public static BleManager instance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        handler = new Handler(Looper.getMainLooper());
    }

    public void setBleScanCallback(BleScanCallback callback) {
        bleScanCallback = callback;
    }

    public void setBleConnectChangeCallback(BleConnectChangeCallback callback) {
        bleConnectChangeCallback = callback;
    }

    public void setBleReceiveDataCallback(BleReceiveDataCallback callback) {
        bleReceiveDataCallback = callback;
    }

    /**
     * Scans without filters for the given time, then stops and reports onBleScanFinish.
     */
    public void startScan(int seconds) {
        handler.removeCallbacks(scanFinish);
        scanner = adapter.getBluetoothLeScanner(); // null while Bluetooth is off
        if (scanner == null) {
            if (bleScanCallback != null)
                bleScanCallback.onBleScanError(String.valueOf(ScanCallback.SCAN_FAILED_INTERNAL_ERROR));
            return;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(null, settings, scanCallback);
        handler.postDelayed(scanFinish, seconds * 1000L);
    }

    public void stopScan() {
        if (scanner != null) scanner.stopScan(scanCallback);
    }

    /**
     * Connects to mac; the result is reported once as 1, 0 or, after timeoutSeconds, 2.
     */
    public void connect(boolean autoConnect, String mac, int timeoutSeconds) {
        handler.removeCallbacks(connectTimeout);
        // Posted first: the connection may call back before connectGatt returns.
        handler.postDelayed(connectTimeout, timeoutSeconds * 1000L);
        gatt = adapter.getRemoteDevice(mac).connectGatt(context, autoConnect, gattCallback);
    }

    private void reportConnectChange(int state) {
        handler.removeCallbacks(connectTimeout);
        handler.post(() -> {
            if (bleConnectChangeCallback != null) bleConnectChangeCallback.onConnectChange(state);
        });
    }

    private void receive(BluetoothGattCharacteristic characteristic, byte[] value, boolean isRead) {
        BleReceiveDataCallback callback = bleReceiveDataCallback;
        if (callback == null) return;
        BleData data = new BleData();
        data.setData(value.clone());
        data.setUuidServices(characteristic.getService().getUuid());
        data.setUuidCharacteristic(characteristic.getUuid());
        data.setRead(isRead);
        callback.onBleReceive(data);
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothGattCharacteristic getGattCharacteristic(UUID service, UUID characteristic) {
        BluetoothGatt g = gatt;
        if (g == null) return null;
        BluetoothGattService s = g.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    /**
     * Switches notifications (notification true) or indications (notification false) of the
     * characteristic on or off, locally and in its client configuration descriptor.
     */
    @SuppressWarnings("deprecation")
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable, boolean notification) {
        BluetoothGatt g = gatt;
        if (g == null) return;
        g.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) return;
        if (!enable) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if (notification) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        g.writeDescriptor(descriptor);
    }

    /**
     * Writes data to its characteristic and, if asked, reads the characteristic back.
     */
    @SuppressWarnings("deprecation")
    public void send(BleData data) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic characteristic =
                getGattCharacteristic(data.getUuidServices(), data.getUuidCharacteristic());
        if (characteristic == null) return;
        characteristic.setValue(data.getData());
        g.writeCharacteristic(characteristic);
        if (data.isNeedReadCharacteristic()) g.readCharacteristic(characteristic);
    }

    public void disconnect() {
        if (gatt != null) gatt.disconnect();
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        stopScan();
        close();
        bleScanCallback = null;
        bleConnectChangeCallback = null;
        bleReceiveDataCallback = null;
    }
}
