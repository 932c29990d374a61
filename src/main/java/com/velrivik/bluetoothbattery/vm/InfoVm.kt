/*
 * Receives BLE data for one battery and republishes that battery through batteryValue whenever a
 * frame changes it. initListener must run first, because it registers this view model as the
 * BleManager receive callback and stores the battery whose type picks the decoding path. Type 0
 * frames are unpacked into a TSmartBleData command and sent by sub-command to parsers that fill
 * fields of the stored entity. Other types go through SmartPowerUtil message handling. Every
 * update posts the same entity instance, so observers always receive one shared mutable object.
 */
package com.velrivik.bluetoothbattery.vm

import androidx.lifecycle.MutableLiveData
import com.velrivik.base.BaseViewModel
import com.velrivik.bluetoothbattery.Constant.Command
import com.velrivik.lib.ble.BleManager
import com.velrivik.lib.ble.callbacks.BleReceiveDataCallback
import com.velrivik.lib.ble.entity.BleData
import com.velrivik.tsmart.ble.Util.SmartPowerUtil
import com.velrivik.tsmart.ble.entity.BatteryEntity
import com.velrivik.tsmart.ble.entity.ErrorState
import com.velrivik.tsmart.ble.entity.TSmartBleData
import com.velrivik.tsmart.ble.entity.Temperature
import com.velrivik.tsmart.ble.entity.TemperatureOther
import com.velrivik.tsmart.ble.entity.Voltages
import com.velrivik.tsmart.ble.entity.VoltagesOther

class InfoVm : BaseViewModel(), BleReceiveDataCallback{
    var batteryValue = MutableLiveData<BatteryEntity>()
    /**
     * Must be assigned by initListener before any frame arrives, since onBleReceive reads it
     * unconditionally.
     */
    lateinit var batteryEntity: BatteryEntity
    fun initListener(device: BatteryEntity) {
        BleManager.instance().setBleReceiveDataCallback(this)
        batteryEntity = device
    }

    override fun onBleReceive(mData: BleData?) {
        // A null BleData counts as not-read, so it is treated like a notification.
        val isRead = mData?.isRead ?: false
        when (batteryEntity.getmBatteryType()) {
            0->{
                val buffer = SmartPowerUtil.unPackData(mData?.data)
                // Only a non-empty unpacked buffer is decoded; anything else is dropped silently.
                if (buffer.isNotEmpty()){
                    val data = TSmartBleData()
                    data.unpackedCmd(buffer)
                    analysis(data)
                }
            }
            else->{
                val message = SmartPowerUtil.broadcastUpdate(mData?.data)
                // Read responses are ignored on this path, and the entity is posted only when
                // handleMessage returns true.
                if (!isRead) {
                    if (SmartPowerUtil.handleMessage(message, batteryEntity)) {
                        batteryValue.postValue(batteryEntity)
                    }
                }
            }
        }
    }

    private fun analysis(tSmartBleData: TSmartBleData) {
        when (tSmartBleData.cmd) {
            Command.REALTIMEDATA -> {
                // The second payload byte, not the first, selects which real-time block the
                // payload holds.
                val cmd = tSmartBleData.playload[1]
                when (cmd) {
                    Command.ERRSTATE -> {
                        val errorState = ErrorState()
                        errorState.parseData(tSmartBleData.playload)
                        batteryEntity.errorState = errorState
                        // postValue rather than setValue, because BLE callbacks can arrive off the
                        // main thread.
                        batteryValue.postValue(batteryEntity)
                    }
                    Command.CELLVOL -> {
                        val voltages = Voltages()
                        voltages.parseDatas(tSmartBleData.playload)
                        batteryEntity.voltages = voltages
                        batteryValue.postValue(batteryEntity)
                    }
                    Command.CELLVOLOTHER -> {
                        val voltagesOther = VoltagesOther()
                        voltagesOther.parseDatas(tSmartBleData.playload)
                        batteryEntity.voltagesOther = voltagesOther
                        batteryValue.postValue(batteryEntity)
                    }
                    Command.CELLTEM -> {
                        val temperature = Temperature()
                        temperature.paraseDatas(tSmartBleData.playload)
                    }
                    Command.CELLTEMOTHER -> {
                        val temperatureOther = TemperatureOther()
                        temperatureOther.paraseDatas(tSmartBleData.playload)
                    }
                }
            }
        }
    }

}
