package com.velrivik.bluetoothbattery.Constant

import com.velrivik.bluetoothbattery.BuildConfig

/**
 * The customer code a battery must report in BATTERYSTATE to be treated as this app's own.
 */
class CustomerNum {
    companion object {
        const val CUSTOMER: Int = BuildConfig.CUSTOMER
    }
}
