// Stand-in for the battery, a Bluetooth LE device that no test can reach: a plain device that drives
// Robolectric's Bluetooth shadows (advertises, accepts the connection, offers the service, sends
// frames of either protocol, answers the firmware update, can drop the link).
package com.velrivik.battery

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.velrivik.bluetoothbattery.Constant.Command
import com.velrivik.tsmart.ble.Util.Constant
import com.velrivik.tsmart.ble.entity.TSmartBleData
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One battery near the phone. [inRange] (with Bluetooth on) makes every later scan find it and
 * lets it accept connections. Frames are sent with the send* functions after the app connected,
 * in notifications of at most 20 bytes.
 */
class BatteryStandIn(val address: String, val name: String, val rssi: Int) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** False: an old-protocol battery, which ignores the new protocol's requests (VERSION, update). */
    var newProtocol = true
    /** False: connection attempts get no answer, as from a battery that went away. */
    var answersConnect = true
    /** Chunk size asked for when the app announces an update (APPNOTIFYUPDATE); 0 takes none. */
    var updateChunkSize = 0
    /** The VERSION reply: soft version, hard version, type. */
    var softVersion = byteArrayOf(0, 1, 0, 0)
    var hardVersion = byteArrayOf(0, 1, 0, 0)
    var type: Byte = 0

    /** The last bytes written to UUID_RENAME (name bytes + length byte). */
    var renamedTo: ByteArray? = null
        private set
    /** Every new-protocol frame the app wrote to UUID_NOTIFY, in order. */
    val writtenFrames = CopyOnWriteArrayList<ByteArray>()
    /** What the last update sent, and the result the battery gave (0 = size and MD5 match). */
    var firmware = ByteArray(0)
        private set
    var updateResult: Int? = null
        private set
    var gatt: BluetoothGatt? = null
        private set

    private lateinit var app: BluetoothGattCallback
    private lateinit var notifyChar: BluetoothGattCharacteristic
    private var inbox = ByteArray(0)
    /** False after [drop]: nothing reaches the app until it connects again. */
    private var linked = false
    private var updating = false
    private var updateSize = 0
    private var updateMd5 = ByteArray(0)
    /** Answers come a moment later on the main looper, as from a real device. */
    private val main = Handler(Looper.getMainLooper())

    fun inRange() {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connected(it) }
        val uuid16 = (Constant.UUID_SERVICE.mostSignificantBits ushr 32).toInt()
        val nameBytes = name.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, 3, 0x03, uuid16.toByte(), (uuid16 shr 8).toByte(),
                (nameBytes.size + 1).toByte(), 0x09) + nameBytes
        advertise(ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos()))
    }

    /** Advertises every 500 ms, as a battery does: each scan running then sees it. */
    private fun advertise(result: ScanResult) {
        BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner?.let { scanner ->
            shadowOf(scanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
        main.postDelayed({ advertise(result) }, 500)
    }

    /** The link is lost. */
    fun drop() {
        linked = false
        shadowOf(gatt).notifyDisconnection(address)
    }

    /** Old protocol: temperature in 0.1 K (2731 = 0 °C), cells in mV (up to 16). */
    fun sendOld(voltage: Int, current: Int, capacity: Int, cycles: Int, soc: Int, temperature: Int,
                status: Int, afeStatus: Int = 0, cells: IntArray = IntArray(0)) {
        val data = le(voltage, 4) + le(current, 4) + le(capacity, 4) + le(cycles, 2) + le(soc, 2) +
                le(temperature, 2) + le(status, 1) + le(0, 1) + le(afeStatus, 1) + le(0, 1) +
                IntArray(16) { cells.getOrElse(it) { 0 } }.fold(ByteArray(0)) { a, mv -> a + le(mv, 2) }
        val sum = data.sumOf { it.toInt() and 0xFF }
        val text = (data + be(sum, 2)).joinToString("") { "%02X".format(it) }
        notify(byteArrayOf(0x5E) + text.toByteArray() + byteArrayOf(0, 0))
    }

    fun sendNumber(cellNum: Int, temNum: Int) = realtime(Command.NUMBER, be(cellNum, 1) + be(temNum, 1))

    fun sendCycle(soc: Int, fcc: Int, cycles: Int) = realtime(Command.CYCLE, be(soc, 2) + be(fcc, 4) + be(cycles, 2))

    fun sendErrState(state1: Int, state2: Int) = realtime(Command.ERRSTATE, be(state1, 1) + be(state2, 1))

    /** Cells 1-8 in mV; missing ones are sent as 0. */
    fun sendCellVol(vararg mV: Int) = realtime(Command.CELLVOL, eight(mV))

    /** Cells 9-16 in mV. */
    fun sendCellVolOther(vararg mV: Int) = realtime(Command.CELLVOLOTHER, eight(mV))

    /** Sensors 1-8 in °C; missing ones are sent as 0 (no sensor). */
    fun sendCellTem(vararg degC: Int) = realtime(Command.CELLTEM, eight(IntArray(degC.size) { degC[it] + 2731 }))

    /** voltage in 10 mV units, current in mA (+ = charging), times in minutes. */
    fun sendBatteryState(state: Int, customerCode: Int, voltage: Int, current: Int, chargeTime: Int, dischargeTime: Int) =
            realtime(Command.BATTERYSTATE, be(state, 1) + be(customerCode, 1) + be(voltage, 2) + be(current, 4) +
                    be(chargeTime, 2) + be(dischargeTime, 2))

    private fun realtime(sub: Byte, fields: ByteArray) = send(Command.REALTIMEDATA, byteArrayOf(0, sub) + fields, false)

    private fun send(cmd: Byte, payload: ByteArray, response: Boolean) = notify(TSmartBleData(payload).apply {
        this.cmd = cmd
        needAck = false
        isResponse = response
    }.packedCmd())

    private fun notify(frame: ByteArray) {
        if (!linked) return
        for (i in frame.indices step 20) {
            val part = frame.copyOfRange(i, minOf(i + 20, frame.size))
            notifyChar.value = part
            app.onCharacteristicChanged(gatt!!, notifyChar, part)
        }
    }

    private fun connected(gatt: BluetoothGatt) {
        if (!answersConnect) return
        val service = BluetoothGattService(Constant.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        notifyChar = BluetoothGattCharacteristic(Constant.UUID_NOTIFY, PROPERTY_NOTIFY or PROPERTY_READ or PROPERTY_WRITE or
                PROPERTY_WRITE_NO_RESPONSE, PERMISSION_READ or PERMISSION_WRITE)
        notifyChar.addDescriptor(BluetoothGattDescriptor(CCCD, PERMISSION_READ or PERMISSION_WRITE))
        service.addCharacteristic(notifyChar)
        service.addCharacteristic(BluetoothGattCharacteristic(Constant.UUID_RENAME, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE))
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notifyChar)
        app = shadow.gattCallback
        shadow.gattCallback = Forward(app)
        this.gatt = gatt
        linked = true
        inbox = ByteArray(0)
        main.post { shadow.notifyConnection(address) }
    }

    /** Keeps what the app wrote; returns the new-protocol frames it completed. */
    private fun received(uuid: UUID, bytes: ByteArray): List<TSmartBleData> {
        if (uuid == Constant.UUID_RENAME) renamedTo = bytes
        if (uuid != Constant.UUID_NOTIFY) return emptyList()
        inbox += bytes
        val frames = mutableListOf<TSmartBleData>()
        while (inbox.size >= 9 && inbox.size >= u(inbox, 2, 2)) {
            val frame = inbox.copyOf(maxOf(u(inbox, 2, 2), 9))
            inbox = inbox.copyOfRange(frame.size, inbox.size)
            writtenFrames += frame
            frames += TSmartBleData().apply { unpackedCmd(frame) }
        }
        return frames
    }

    private fun answer(data: TSmartBleData) {
        if (!newProtocol) return
        val p = data.playload
        when (data.cmd) {
            Command.VERSION -> send(Command.VERSION, softVersion + hardVersion + type, true)
            Command.APPNOTIFYUPDATE -> if (updateChunkSize > 0 && !updating) {
                updating = true
                send(Command.DEVICEREQUESTDATE, be(updateChunkSize, 2), false)
            }
            // The app's reply: target version (4) | MD5 (16) | size (4).
            Command.DEVICEREQUESTDATE -> {
                updateMd5 = p.copyOfRange(4, 20)
                updateSize = u(p, 20, 4)
                firmware = ByteArray(0)
                send(Command.REQUESTDATE, be(1, 2), false)
            }
            // The app's reply: chunk number (2) | chunk bytes.
            Command.REQUESTDATE -> {
                val number = u(p, 0, 2)
                firmware += p.copyOfRange(2, p.size)
                if (number < (updateSize + updateChunkSize - 1) / updateChunkSize) {
                    send(Command.REQUESTDATE, be(number + 1, 2), false)
                } else {
                    updating = false
                    val ok = firmware.size == updateSize &&
                            MessageDigest.getInstance("MD5").digest(firmware).contentEquals(updateMd5)
                    updateResult = if (ok) 0 else 1
                    send(Command.UPDATERESULT, be(updateResult!!, 1), false)
                }
            }
        }
    }


    /** The gatt's callback: hands every callback to the app's, and lets the battery see the writes. */
    private inner class Forward(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onCharacteristicWrite(g: BluetoothGatt?, c: BluetoothGattCharacteristic?, status: Int) {
            val frames = received(c!!.uuid, shadowOf(g).latestWrittenBytes)
            app.onCharacteristicWrite(g, c, status)
            frames.forEach { main.post { answer(it) } }
        }

        override fun onConnectionStateChange(g: BluetoothGatt?, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
        override fun onServicesDiscovered(g: BluetoothGatt?, status: Int) = app.onServicesDiscovered(g, status)
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
                app.onCharacteristicChanged(g, c, value)
        override fun onCharacteristicChanged(g: BluetoothGatt?, c: BluetoothGattCharacteristic?) = app.onCharacteristicChanged(g, c)
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                app.onCharacteristicRead(g, c, value, status)
        override fun onCharacteristicRead(g: BluetoothGatt?, c: BluetoothGattCharacteristic?, status: Int) = app.onCharacteristicRead(g, c, status)
        override fun onDescriptorWrite(g: BluetoothGatt?, d: BluetoothGattDescriptor?, status: Int) = app.onDescriptorWrite(g, d, status)
        override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int, value: ByteArray) =
                app.onDescriptorRead(g, d, status, value)
        override fun onDescriptorRead(g: BluetoothGatt?, d: BluetoothGattDescriptor?, status: Int) = app.onDescriptorRead(g, d, status)
        override fun onMtuChanged(g: BluetoothGatt?, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onReadRemoteRssi(g: BluetoothGatt?, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
    }

    private companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        fun be(v: Int, n: Int) = ByteArray(n) { (v shr (8 * (n - 1 - it))).toByte() }
        fun eight(v: IntArray) = IntArray(8) { v.getOrElse(it) { 0 } }.fold(ByteArray(0)) { a, x -> a + be(x, 2) }
        fun u(b: ByteArray, off: Int, n: Int) = (0 until n).fold(0) { a, i -> (a shl 8) or (b[off + i].toInt() and 0xFF) }
    }
}
