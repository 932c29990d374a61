package com.velrivik.base.utils

import android.app.Application

/**
 * 路由初始化入口：只保存初始化参数
 */
class RouterRuler private constructor() {

    var application: Application? = null
        private set
    var debug = false
        private set

    companion object {
        private val instance = RouterRuler()

        fun getInstance(): RouterRuler = instance
    }

    fun init(application: Application, debug: Boolean) {
        this.application = application
        this.debug = debug
    }
}
