/*
 * Runs a firmware update for the file named in the "softname" extra. initUi hands that name to
 * UpdateVm and starts it; the progress LiveData drives the UpdatingProgress view, and the result
 * LiveData closes the screen with a success toast for 0 and a failure toast for anything else. A
 * ConnectEvent of type 1 from EventBus forwards a disconnect to the view model, whose toastShow
 * message is shown as a disconnect-failure toast. onDestroy stops the view model's timer and
 * removes that observer and the EventBus registration.
 */
package com.velrivik.bluetoothbattery

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.velrivik.base.BaseActivity
import com.velrivik.base.views.UpdatingProgress
import com.velrivik.bluetoothbattery.entity.ConnectEvent
import com.velrivik.bluetoothbattery.vm.UpdateVm

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/*
 *升级
 */
class UpdatingActivity: BaseActivity<UpdateVm>() {

    override fun observeLiveData() {
        vm.progressValue.observe(this, Observer {
            findViewById<UpdatingProgress>(R.id.updatingProgress).update(it)
        })
        vm.updateValue.observe(this, Observer {
            if (it != null && it == 0) {
                playToast("升级成功")
                finish()
            } else {
                playToast("升级失败请重试")
                finish()
            }
        })
        // observeForever is not tied to the lifecycle, so onDestroy has to remove this observer.
        vm.toastShow.observeForever(toastObserve)
    }

    override fun removeObserverLiveData() {

    }

    private val toastObserve = Observer<String> {
        playToast("蓝牙已断开，升级失败")
    }

    override fun getCenterLayoutId(): Int {
        return R.layout.activity_updating
    }

    override fun initUi() {
        mTitleBar.tv_title?.apply {
            text = getString(R.string.upgrade)
            setTextColor(ContextCompat.getColor(this@UpdatingActivity, R.color.white))
        }
        val fileName = intent.getStringExtra("softname")
        // toString turns a missing extra into the text "null" rather than failing.
        vm.initListener(fileName.toString())
        vm.notifyUpdate()
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ConnectEvent) {
        if (event.type == 1) {
            vm.onDisconnect()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        vm.stopTimer()
        vm.toastShow.removeObserver(toastObserve)
        EventBus.getDefault().unregister(this)
    }
}
