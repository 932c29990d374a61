/*
 * Drives a firmware file transfer to the device over the TSmart BLE protocol. notifyUpdate
 * announces an update every second until the device asks for data with a chunk size. analysis then
 * opens the file named in initListener, works out the chunk count and the size of the last chunk,
 * and replies with the file size and MD5. The device then requests numbered chunks, which are read
 * in sequence from one open stream while progress is posted as a percentage. UPDATERESULT ends the
 * transfer, posts the device's result code and acknowledges it. sendTimer, softName and
 * inputStream are lateinit, so this order of calls is required.
 */
package com.velrivik.bluetoothbattery.vm

import androidx.lifecycle.MutableLiveData
import com.velrivik.base.BaseViewModel
import com.velrivik.base.utils.ActivityManager
import com.velrivik.base.utils.FileUtil
import com.velrivik.bluetoothbattery.App
import com.velrivik.bluetoothbattery.Constant.Command
import com.velrivik.lib.ble.BleManager
import com.velrivik.lib.ble.callbacks.BleReceiveDataCallback
import com.velrivik.lib.ble.entity.BleData
import com.velrivik.tsmart.ble.TSmartBle
import com.velrivik.tsmart.ble.Util.Constant
import com.velrivik.tsmart.ble.Util.NumberUtil
import com.velrivik.tsmart.ble.Util.SmartPowerUtil
import com.velrivik.tsmart.ble.entity.DeviceNotifyUpdateData
import com.velrivik.tsmart.ble.entity.TSmartBleData
import com.velrivik.tsmart.ble.entity.UpdateingReq
import com.velrivik.tsmart.ble.entity.UpdateingResq
import java.io.File
import java.io.FileInputStream
import java.util.Timer
import java.util.TimerTask

class UpdateVm : BaseViewModel(), BleReceiveDataCallback {
    /**
     * Running total of bytes counted as sent, used for the progress percentage.
     */
    var completSize = 0
    var buffersize = 0
    /**
     * Length of the final chunk, which can be shorter than buffersize.
     */
    var surplusize = 0
    private var totalbuf = 0
    /**
     * Number of the last chunk served; -1 until the first request arrives.
     */
    var number = -1
    var progressValue = MutableLiveData<Int>()
    var updateValue = MutableLiveData<Int>()
    /**
     * Holds the last chunk sent, so a repeated request can resend it without reading the stream
     * again.
     */
    lateinit var data: ByteArray
    var fileSize: Int = 0
    lateinit var inputStream: FileInputStream
    lateinit var softName: String
    /**
     * True from the device's data request until UPDATERESULT; onDisconnect acts only while it is
     * set.
     */
    var isUpdating = false
    lateinit var sendTimer: Timer
    fun initListener(softName: String) {
        this.softName = softName
        BleManager.instance().setBleReceiveDataCallback(this)
    }

    override fun onBleReceive(mData: BleData?) {
        val buffer = SmartPowerUtil.unPackData(mData?.data)
        if (buffer.isNotEmpty()) {
            val data = TSmartBleData()
            data.unpackedCmd(buffer)
            analysis(data)
        }
    }

    /**
     * Throws if notifyUpdate has not run first, because sendTimer is lateinit.
     */
    fun stopTimer(){
        sendTimer.cancel()
    }

    fun notifyUpdate(){
        sendTimer = Timer()
        // Starts with no delay and repeats every 1000 ms on the Timer's own thread, sending an
        // empty APPNOTIFYUPDATE frame.
        sendTimer.schedule(object : TimerTask() {
            override fun run() {
                val tSmartBleData = TSmartBleData()
                tSmartBleData.cmd = Command.APPNOTIFYUPDATE
                tSmartBleData.playload = ByteArray(0)
                TSmartBle.sendData(tSmartBleData.packedCmd())
            }
        }, 0, 1000)
    }


    private fun analysis(tSmartBleData: TSmartBleData) {
        when (tSmartBleData.cmd) {
            Command.APPNOTIFYUPDATE -> {
                val deviceType = tSmartBleData.playload[0]
            }
            Command.DEVICEREQUESTDATE -> {
                val size = NumberUtil.bs2short(tSmartBleData.playload)
                // A non-positive chunk size is ignored, so the timer keeps announcing.
                if (size <= 0) {
                    return
                }
                sendTimer.cancel()
                isUpdating = true
                val updateDir = File(App.context.getExternalFilesDir(null), Constant.UPDATE_FILE_PARENT).absolutePath
                val filePath = updateDir + File.separator + softName
                val file = File(filePath)
                inputStream = FileInputStream(file)
                // available() on the freshly opened stream is taken as the whole file size.
                fileSize = inputStream.available()
                buffersize = size.toInt()
                // Example: fileSize 1000 and size 128 give 1000/128 = 7 remainder 104, so totalbuf
                // is 8 and surplusize is 104; with fileSize 1024, totalbuf is 8 and surplusize is
                // 128.
                totalbuf = if (fileSize % size == 0) {
                    fileSize / size
                } else {
                    fileSize / size + 1
                }
                if (fileSize % size == 0) {
                    surplusize = size.toInt()
                } else {
                    surplusize = (fileSize % size)
                }
                val deviceNotifyUpdateData = DeviceNotifyUpdateData()
                val targVer = ByteArray(4)
                deviceNotifyUpdateData.targVersion = targVer
                deviceNotifyUpdateData.md5 =
                    NumberUtil.str2hexbyte(FileUtil.getFileMD5(file))
                deviceNotifyUpdateData.size = fileSize
                // The incoming frame is reused as the reply: same command, marked as a response,
                // with no ack requested.
                tSmartBleData.playload = deviceNotifyUpdateData.datas
                tSmartBleData.needAck = false
                tSmartBleData.isResponse = true
                TSmartBle.sendData(tSmartBleData.packedCmd())
            }
            Command.REQUESTDATE -> {
                val updateing = UpdateingReq()
                updateing.parseDatas(tSmartBleData.playload)
                val num = NumberUtil.bs2short(updateing.number)
                // The same packet was requested again: resend the last chunk
                if (NumberUtil.bs2short(updateing.number).toInt() == number) {
                    val updateingResq = UpdateingResq()
                    updateingResq.number = updateing.number
                    updateingResq.data = data
                    tSmartBleData.playload = updateingResq.productionDatas()
                    tSmartBleData.needAck = false
                    tSmartBleData.isResponse = true
                    TSmartBle.sendData(tSmartBleData.packedCmd())
                    return
                }
                number = num.toInt()
                // Chunk number totalbuf is the final short chunk and lower numbers get full
                // chunks. The stream is read forward without seeking, so chunks must arrive in
                // order.
                when {
                    num.toInt() == totalbuf -> {
                        data = ByteArray(surplusize)
                        completSize += surplusize
                        // Stops once the counted total would pass the file size.
                        if (completSize > fileSize) {
                            inputStream.close()
                            return
                        }
                        inputStream.read(data)
                        // Integer percent: 512 of 1000 bytes gives 51.
                        val percent = completSize * 100 / fileSize
                        progressValue.postValue(percent)
                        // The stream is closed after the final chunk, and later requests for new
                        // numbers cannot read from it.
                        inputStream.close()
                    }
                    num.toInt() < totalbuf -> {
                        data = ByteArray(buffersize)
                        completSize += buffersize
                        if (completSize > fileSize) {
                            return
                        }
                        inputStream.read(data)
                        val percent = completSize * 100 / fileSize
                        progressValue.postValue(percent)
                    }
                    else -> return
                }
                val updateingResq = UpdateingResq()
                updateingResq.number = updateing.number
                updateingResq.data = data
                tSmartBleData.playload = updateingResq.productionDatas()
                tSmartBleData.needAck = false
                tSmartBleData.isResponse = true
                TSmartBle.sendData(tSmartBleData.packedCmd())
            }
            Command.UPDATERESULT -> {
                isUpdating = false
                // The first payload byte is posted as the device's result code, and the reply
                // echoes the command with an empty payload.
                updateValue.postValue(tSmartBleData.playload[0].toInt())
                tSmartBleData.playload = ByteArray(0)
                tSmartBleData.needAck = false
                tSmartBleData.isResponse = true
                TSmartBle.sendData(tSmartBleData.packedCmd())
            }
        }
    }

    /**
     * Only while a transfer is running: closes the file stream, shows a toast from a worker thread
     * and calls closeIndexActivity.
     */
    fun onDisconnect(){
        if (isUpdating){
            inputStream.close()
            showToastWorkThread("蓝牙已断开，升级失败")
            ActivityManager.getManager().closeIndexActivity()
        }
    }
}
