/*
 * Stores the application instance in a static property for global access, then runs the
 * overridable cloud setup hook and initializes routing in debug mode.
 */
package com.velrivik.base

import android.app.Application
import com.velrivik.base.utils.RouterRuler

open class BaseApplication:Application() {

    companion object {
        lateinit var baseApp: BaseApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        baseApp=this
        initCloud()
        //路由初始化，debug模式
        RouterRuler.getInstance().init(this, true)
    }

    open fun initCloud(){}
    open fun releaseCloud(){}
}
