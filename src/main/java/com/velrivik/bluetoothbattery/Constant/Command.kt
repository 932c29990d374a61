package com.velrivik.bluetoothbattery.Constant

/**
 * Command codes as Kotlin Byte, which is signed, so toByte() wraps codes above 0x7F, e.g. 0x80
 * becomes -128. Compare them against Byte values, not Int.
 */
class Command {
    companion object {
        val REALTIMEDATA: Byte = 0x80.toByte()  // 当前数据
        val NUMBER: Byte = 0x70.toByte()  // 设备编号
        val CYCLE: Byte = 0x71.toByte()  // 循环次数
        val ERRSTATE: Byte = 0x72.toByte()  // 故障代码
        val CELLVOL: Byte = 0x75.toByte()  // 每个电池电压(监控使用)
        val CELLVOLOTHER: Byte = 0x76.toByte()  // 其它数据(监控使用)

        val CELLTEM: Byte = 0x80.toByte()  // cell temp
        val CELLTEMOTHER: Byte = 0x81.toByte()  // other temp

        val BATTERYSTATE: Byte = 0x90.toByte()  // 0X90 电池组状态

        val VERSION: Byte = 0x13.toByte()  // 版本

        val APPNOTIFYUPDATE: Byte = 0x8D.toByte()  // app 通知固件升级
        val DEVICEREQUESTDATE: Byte = 0xE0.toByte()  // 请求数据
        val REQUESTDATE: Byte = 0xE1.toByte()  // 请求数据
        val UPDATERESULT: Byte = 0xE2.toByte()  // 升级结果
        val CANCLEUPDATE: Byte = 0xE3.toByte()  // 取消升级

    }
}
