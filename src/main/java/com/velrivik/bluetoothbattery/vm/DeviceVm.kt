/*
 * Links a BLE battery connection to the UI. It registers connection and receive callbacks on the
 * BleManager singleton, parses packets into the BatteryEntity passed to init, and posts the
 * results to LiveData for the fragments. init must run first, because batteryEntity is lateinit;
 * initListener then routes packets here. A dropped link is retried every 3 seconds until 30
 * seconds have passed since the first drop, and then the screen closes. disconnect swaps the
 * connection callback so that a requested drop closes the screen instead.
 */
package com.velrivik.bluetoothbattery.vm

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.velrivik.base.BaseViewModel
import com.velrivik.base.utils.ActivityManager
import com.velrivik.base.utils.SingleToast
import com.velrivik.bluetoothbattery.Constant.Command
import com.velrivik.bluetoothbattery.Constant.CustomerNum
import com.velrivik.bluetoothbattery.DeviceActivity
import com.velrivik.bluetoothbattery.R
import com.velrivik.bluetoothbattery.entity.ConnectEvent
import com.velrivik.lib.ble.BleManager
import com.velrivik.lib.ble.callbacks.BleReceiveDataCallback
import com.velrivik.lib.ble.entity.BleData
import com.velrivik.tsmart.ble.TSmartBle
import com.velrivik.tsmart.ble.Util.Constant
import com.velrivik.tsmart.ble.Util.NumberUtil
import com.velrivik.tsmart.ble.Util.SmartPowerUtil
import com.velrivik.tsmart.ble.entity.BatteryAttribute
import com.velrivik.tsmart.ble.entity.BatteryEntity
import com.velrivik.tsmart.ble.entity.BatteryNum
import com.velrivik.tsmart.ble.entity.CycleInfo
import com.velrivik.tsmart.ble.entity.ErrorState
import com.velrivik.tsmart.ble.entity.TSmartBleData
import com.velrivik.tsmart.ble.entity.Temperature
import com.velrivik.tsmart.ble.entity.TemperatureOther
import com.velrivik.tsmart.ble.entity.Version
import com.velrivik.tsmart.ble.entity.Voltages
import com.velrivik.tsmart.ble.entity.VoltagesOther
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class DeviceVm : BaseViewModel(), BleReceiveDataCallback {

    lateinit var batteryEntity: BatteryEntity

    /**
     * Counts connect attempts since the last successful connection. A value of 0 means the next
     * drop opens a new 30-second window.
     */
    var connectTimes = 0

    /**
     * Wall-clock milliseconds of the first drop in the current window.
     */
    var firstConnectTime = 0L

    private var reconnectJob: Job? = null

    /**
     * Posted true whenever the device screen should close.
     */
    var closeActivityValue = MutableLiveData<Boolean>()

    var batteryValue = MutableLiveData<BatteryEntity>()

    var cycleVaule = MutableLiveData<CycleInfo>()

    var errorStateValue = MutableLiveData<ErrorState>()

    var attributeValue = MutableLiveData<BatteryAttribute>()

    var temValue = MutableLiveData<Int>()

    /**
     * Set once a BATTERYSTATE packet carries the expected customer code. Until then, cycle, error
     * and temperature values are stored or dropped but not posted. The shown code never resets it.
     */
    private var isRecive90 = false

    //新版本
    var isnewVersion = false

    fun init(device: BatteryEntity, activity: DeviceActivity) {
        batteryEntity = device
        // State 1 counts as connected, and any other state counts as a drop.
        BleManager.instance().setBleConnectChangeCallback { state ->
                if (state == 1) {
                    var bluetoothGattCharacteristic =
                        BleManager.instance().getGattCharacteristic(
                            Constant.UUID_SERVICE,
                            Constant.UUID_NOTIFY
                        )
                    // A connection without the notify characteristic counts as a failure, and the
                    // screen closes without a retry.
                    if (bluetoothGattCharacteristic == null) {
                        showToastWorkThread(activity.getString(R.string.disconnect_timeout))
                        ActivityManager.getManager().closeUpActivity(activity)
                        closeActivityValue.postValue(true)
                    } else {
                        BleManager.instance()
                            .setCharacteristicNotification(bluetoothGattCharacteristic, true, true)
                        // The reset makes the next drop start a fresh 30-second window.
                        connectTimes = 0
                        showToastWorkThread(activity.getString(R.string.connect_success))
                    }
                } else {
                    // Only the first drop of a window records the start time, shows the toast and
                    // posts the event. Drops from later failed retries keep that start time.
                    if (connectTimes == 0) {
                        firstConnectTime = System.currentTimeMillis()
                        showToastWorkThread(activity.getString(R.string.disconnect))
                        EventBus.getDefault().post(ConnectEvent().apply { type = 1 })
                    }

                    //用户没有主动断链的条件下
                    if (System.currentTimeMillis() - firstConnectTime < 30 * 1000) {
                        BleManager.instance().disconnect()
                        BleManager.instance().close()
                        // Each retry waits 3 s off the main thread before reconnecting, unless
                        // disconnect cancelled it meanwhile. connectTimes only grows after connect
                        // has been called.
                        reconnectJob = GlobalScope.launch(Dispatchers.IO) {
                            SystemClock.sleep(3 * 1000L)
                            ensureActive()
                            BleManager.instance().connect(true, device.mac, 15)
                            connectTimes++
                        }
                    } else {
                        //超过指定的时间，还是连接不上,就直接退出
                        ActivityManager.getManager().closeUpActivity(activity)
                        SingleToast.show(activity, activity.getString(R.string.disconnect_timeout))
                        closeActivityValue.postValue(true)
                    }
                }
            }
    }

    fun initListener() {
        BleManager.instance().setBleReceiveDataCallback(this)
    }

    fun disconnect() {
        // The receive callback is cleared first so no packet is parsed during teardown, and a
        // pending retry is cancelled. The connect callback is replaced so this drop closes the
        // screen instead of entering the reconnect loop set up in init.
        BleManager.instance().setBleReceiveDataCallback(null)
        reconnectJob?.cancel()
        BleManager.instance().setBleConnectChangeCallback {
                if (it != 1) {
                    Log.e("DeviceVm", "   设备已经关闭 ---------    ")
                    closeActivityValue.postValue(true)
                } else {
                    Log.e("DeviceVm", " 关闭设备---------  ")
                }
            }
        Log.e(
            "DeviceVm",
            "disconnect BleManager.instance().gatt == ${BleManager.instance().gatt}"
        )
        BleManager.instance().disconnect()
    }

    /**
     * A null mData throws at the first-byte check. A first byte of 0xAA marks the newer framed
     * format, sets battery type 0 and leaves isnewVersion set, so every later packet takes that
     * path whatever its first byte.
     */
    override fun onBleReceive(mData: BleData?) {
        // 读的回应 接收数据
        val isRead = mData?.isRead ?: false
        // 广播通知 接收数据
        if (mData!!.data[0] == 0xAA.toByte()) {
            isnewVersion = true
            batteryEntity.setmBatteryType(0)
        }
        if (isnewVersion) {
            val bytes = SmartPowerUtil.unPackData(mData.data)
            // An empty result from unPackData is skipped.
            if (bytes.isNotEmpty()) {
                val data = TSmartBleData()
                data.unpackedCmd(bytes)
                analysis(data)
            }
        } else {
            val message = SmartPowerUtil.broadcastUpdate(mData.data)
            // Read responses never post. Notification packets post the whole entity only when
            // handleMessage returns true.
            if (!isRead && SmartPowerUtil.handleMessage(message, batteryEntity)) {
                batteryValue.postValue(batteryEntity)
            }
        }
    }

    /**
     * Realtime packets branch on payload byte 1. Each branch parses into a fresh object and most
     * store it on batteryEntity; posting to LiveData is gated by isRecive90.
     */
    private fun analysis(data: TSmartBleData) {
        if (data.cmd == Command.REALTIMEDATA) {
            when (data.playload[1]) {
                Command.NUMBER -> {
                    val batteryNum = BatteryNum()
                    batteryNum.parseData(data.playload)
                    // CELLTEM divides by this temNum, so no temperature is posted before a NUMBER
                    // packet arrives.
                    batteryEntity.batteryNum = batteryNum

                }

                Command.CYCLE -> {
                    val cycleInfo = CycleInfo()
                    cycleInfo.praseData(data.playload)
                    // The SOC reaches the entity even while posting is still gated.
                    batteryEntity.setmSoc(cycleInfo.soc)
                    if (isRecive90) {
                        cycleVaule.postValue(cycleInfo)
                    }
                }

                Command.ERRSTATE -> {
                    val errState = ErrorState()
                    errState.parseData(data.playload)
                    batteryEntity.errorState = errState
                    if (isRecive90) {
                        errorStateValue.postValue(errState)
                    }
                }
                Command.CELLVOL -> {
                    val voltages = Voltages()
                    voltages.parseDatas(data.playload)
                    batteryEntity.voltages = voltages
                }

                Command.CELLVOLOTHER -> {
                    val voltagesOther = VoltagesOther()
                    voltagesOther.parseDatas(data.playload)
                    batteryEntity.voltagesOther = voltagesOther
                }

                Command.CELLTEM -> {
                    val temperature = Temperature()
                    temperature.paraseDatas(data.playload)
                    // The sum covers raw minus 2731 for each non-zero sensor and is then divided
                    // by temNum with integer division, so zero sensors still count in the divisor.
                    // For example, tem1 2981, tem2 2951, the rest 0 and temNum 2 give (250 + 220)
                    // / 2 = 235.
                    var temperatureSum = 0
                    if (temperature.tem1 != 0) temperatureSum += (temperature.tem1 - 2731)
                    if (temperature.tem2 != 0) temperatureSum += (temperature.tem2 - 2731)
                    if (temperature.tem3 != 0) temperatureSum += (temperature.tem3 - 2731)
                    if (temperature.tem4 != 0) temperatureSum += (temperature.tem4 - 2731)
                    if (temperature.tem5 != 0) temperatureSum += (temperature.tem5 - 2731)
                    if (temperature.tem6 != 0) temperatureSum += (temperature.tem6 - 2731)
                    if (temperature.tem7 != 0) temperatureSum += (temperature.tem7 - 2731)
                    if (temperature.tem8 != 0) temperatureSum += (temperature.tem8 - 2731)
                    // A missing or zero temNum posts nothing, which also avoids a division by
                    // zero.
                    if (batteryEntity.batteryNum != null && batteryEntity.batteryNum!!.temNum != 0) {
                        if (isRecive90) {
                            temValue.postValue(temperatureSum / batteryEntity.batteryNum!!.temNum)
                        }

                    }
                }

                Command.CELLTEMOTHER -> {
                    val temperatureOther = TemperatureOther()
                    temperatureOther.paraseDatas(data.playload)
                }

                Command.BATTERYSTATE -> {
                    val batteryAttribute = BatteryAttribute()
                    batteryAttribute.parseDatas(data.playload)
                    // Status and current are written for every device. The customer-code match
                    // alone sets the custom-device flag and enables posting for the other
                    // branches.
                    batteryEntity.setmStatus(batteryAttribute.state)
                    batteryEntity.setmCurrent(batteryAttribute.current)
                    val deviceType =
                        batteryAttribute.customerCode == CustomerNum.CUSTOMER
                    SmartPowerUtil.setIsCustomDevice(deviceType)
                    if (deviceType) {
                        isRecive90 = true
                        attributeValue.postValue(batteryAttribute)
                    }
                }

                else -> {

                }
            }
        } else if (data.cmd == Command.VERSION) {
            // This handles the reply to getVision by turning the software version bytes into a
            // string on the entity.
            val version = Version()
            version.paraseData(data.playload)
            batteryEntity.version = NumberUtil.bytesVer2Str(version.softVersion)
        }

    }

    /**
     * Sends a version request with a one-byte payload and asks for an acknowledgement. The reply
     * returns through the VERSION branch of analysis.
     */
    fun getVision() {
        val tSmartBleData = TSmartBleData(byteArrayOf(0x01))
        tSmartBleData.cmd = Command.VERSION
        tSmartBleData.needAck = true
        tSmartBleData.isResponse = false
        TSmartBle.sendData(tSmartBleData.packedCmd())
    }
}
