/*
 * Shows a splash screen with the title and status bar hidden, then opens MainActivity after 1.5
 * seconds.
 */
package com.velrivik.bluetoothbattery

import android.content.Intent
import android.view.View
import com.velrivik.base.BaseActivity
import com.velrivik.base.BaseViewModel

class WelcomeActivity : BaseActivity<BaseViewModel>() {
    override fun getCenterLayoutId(): Int {
        return R.layout.activity_welcome
    }

    override fun observeLiveData() {

    }

    override fun removeObserverLiveData() {

    }

    override fun initUi() {
        super.initUi()
        hintTitleView()
        layoutStatusBar?.visibility = View.GONE

        // 进入主页面
        mHandler.postDelayed(Runnable {
                                          startActivity(Intent(this,  MainActivity::class.java))
                                          // Finishing here takes the splash screen off the back
                                          // stack, so pressing Back in MainActivity does not
                                          // return to it.
                                          finish()
                                      }, 1500L)

    }
}
