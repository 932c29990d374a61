package com.velrivik.bluetoothbattery

import android.content.Context
import com.velrivik.base.BaseApplication

class App : BaseApplication() {

    companion object {
        /**
         * Application context for code without one of its own (DeviceUtil, UpdateVm); set in
         * onCreate.
         */
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }
}
