/*
 * Shows the details of one battery, passed in the "device" extra, in a grid, together with eight
 * alarm images that are turned on or off through image level 1 or 0. The battery type decides the
 * data source. For type 0 the grid is built from the entity itself, and the lights come from the
 * state1 and state2 bytes of errorState. For any other type the grid uses the entity's msg, and
 * the lights come from the getmStatus bitmask. After the first render, every batteryValue emission
 * from InfoVm runs the same branch again.
 */
package com.velrivik.bluetoothbattery

import android.view.View
import android.widget.GridView
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.velrivik.base.BaseActivity
import com.velrivik.bluetoothbattery.adapter.BatteryAdapter
import com.velrivik.bluetoothbattery.util.DeviceUtil
import com.velrivik.bluetoothbattery.vm.InfoVm
import com.velrivik.tsmart.ble.entity.BatteryEntity

class InfoActivity : BaseActivity<InfoVm>() {
    lateinit var batteryEntity:BatteryEntity
    lateinit var adapter:BatteryAdapter
    lateinit var lightings:Array<ImageView>
    override fun getCenterLayoutId(): Int {
        return R.layout.activity_info
    }


    override fun initData() {
        // The `!!` throws when the extra is missing, so execution only goes on with a real entity.
        batteryEntity = intent.getParcelableExtra<BatteryEntity>("device")!!
        if (batteryEntity == null) {
            return
        }
        // Fixed order: showLighting maps status bit i to index 7 - i, and showErrorStateLighting uses
        // these indices directly.
        lightings = arrayOf(
            findViewById(R.id.HV),    //0
            findViewById(R.id.LV),    //1
            findViewById(R.id.OCC),   //2
            findViewById(R.id.OCD),   //3
            findViewById(R.id.LTD),   //4
            findViewById(R.id.LTC),   //5
            findViewById(R.id.HTD),   //6
            findViewById(R.id.HTC)   //7
        )
        adapter = BatteryAdapter(this)
        // The type check picks both the grid data source and the lighting method.
        if(batteryEntity.getmBatteryType()==0){
            adapter.setData(DeviceUtil.getBatteryInfo(batteryEntity))
            showErrorStateLighting()
        }else{
            adapter.setData(DeviceUtil.getBatteryInfo(batteryEntity.msg))
            showLighting()
        }
        findViewById<GridView>(R.id.gv_batter).adapter = adapter
        // Called after the adapter is set, because the batteryValue observer writes into the
        // adapter.
        vm.initListener(batteryEntity)
    }

    /**
     * 显示电池报警
     */
    private fun showLighting() {
        if (lightings != null) {
                for (i in 0..7) {
                    // Each status bit i drives image 7 - i; for example, status 0x05 sets bits 0
                    // and 2, which turns on images 7 and 5 and turns off the other six.
                    if ((batteryEntity.getmStatus() and (0x01 shl i)) == (0x01 shl i)) {
                        if (lightings[7 - i] != null) {
                            lightings[7 - i]?.setImageLevel(1)
                        }
                    } else {
                        if (lightings[7 - i] != null) {
                            lightings[7 - i]?.setImageLevel(0)
                        }
                    }
                }
        }
    }

    /**
     * 显示电池报警
     */
    private fun showErrorStateLighting() {
        if (lightings != null && batteryEntity.errorState != null) {
            val state1 = batteryEntity.errorState.state1
            val state2 = batteryEntity.errorState.state2
            // Bit 0x10 of state1 drives image 7; for example, state1 0x11 turns on image 7 here
            // and image 2 below.
            if (state1 and 0x10 == 0x10) {
                if (lightings[7] != null) {
                    lightings[7]?.setImageLevel(1)
                }
            } else {
                if (lightings[7] != null) {
                    lightings[7]?.setImageLevel(0)
                }
            }

            // Bit 0x40 drives image 6 and bit 0x20 drives image 5, so the bit order here is not
            // the same as the image order.
            if (state1 and 0x40 == 0x40) {
                if (lightings[6] != null) {
                    lightings[6]?.setImageLevel(1)
                }
            } else {
                if (lightings[6] != null) {
                    lightings[6]?.setImageLevel(0)
                }
            }

            if (state1 and 0x20 == 0x20) {
                if (lightings[5] != null) {
                    lightings[5]?.setImageLevel(1)
                }
            } else {
                if (lightings[5] != null) {
                    lightings[5]?.setImageLevel(0)
                }
            }

            if (state1 and 0x80 == 0x80) {
                if (lightings[4] != null) {
                    lightings[4]?.setImageLevel(1)
                }
            } else {
                if (lightings[4] != null) {
                    lightings[4]?.setImageLevel(0)
                }
            }

            // Image 2 lights when either 0x01 or 0x02 is set, and image 3 below uses 0x04 or 0x08
            // the same way.
            if (state1 and 0x01 == 0x01 || state1 and 0x02 == 0x02) {
                if (lightings[2] != null) {
                    lightings[2]?.setImageLevel(1)
                }
            } else {
                if (lightings[2] != null) {
                    lightings[2]?.setImageLevel(0)
                }
            }

            if (state1 and 0x04 == 0x04 || state1 and 0x08 == 0x08) {
                if (lightings[3] != null) {
                    lightings[3]?.setImageLevel(1)
                }
            } else {
                if (lightings[3] != null) {
                    lightings[3]?.setImageLevel(0)
                }
            }

            // state2 drives only images 1 (bit 0x04) and 0 (bit 0x02); for example, state2 0x06
            // lights both.
            if (state2 and 0x04 == 0x04) {
                if (lightings[1] != null) {
                    lightings[1]?.setImageLevel(1)
                }
            } else {
                if (lightings[1] != null) {
                    lightings[1]?.setImageLevel(0)
                }
            }

            if (state2 and 0x02 == 0x02) {
                if (lightings[0] != null) {
                    lightings[0]?.setImageLevel(1)
                }
            } else {
                if (lightings[0] != null) {
                    lightings[0]?.setImageLevel(0)
                }
            }
        }
    }

    override fun initUi() {
        mTitleBar.tv_title?.let {
            it .text = getString(R.string.more_info)
            it .setTextColor(ContextCompat.getColor(this, R.color.white))
        }
        mTitleBar.setLeftDrawable(R.drawable.nav_icon_return)
        mTitleBar.tv_left?.setOnClickListener(this)
    }

    override fun observeLiveData() {
        // Each emission redraws the grid and lights, and the branch is chosen from the battery
        // type stored in the activity's own field.
        vm.batteryValue.observe(this, { batteryEntity: BatteryEntity? ->
            if(this.batteryEntity.getmBatteryType()==0){
                adapter.setData(DeviceUtil.getBatteryInfo(this.batteryEntity))
                showErrorStateLighting()
            }else{
                adapter.setData(DeviceUtil.getBatteryInfo(batteryEntity!!.msg))
                showLighting()
            }
        })
    }

    override fun removeObserverLiveData() {}

    override fun onClick(v: View) {
        // Only tv_left is given this listener here, so any click reaching this method leaves the
        // screen.
        onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
