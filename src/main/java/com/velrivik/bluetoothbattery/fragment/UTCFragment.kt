/*
 * Shows battery temperature, charge-cycle count and current as three progress bars with text, all
 * fed by LiveData in the shared DeviceVm. The full battery entity from the older packet format and
 * the separate current, cycle and temperature values from the newer format write to the same
 * widgets, so whichever source posted last decides what is shown. Each observer reaches its
 * widgets through view!!, so the fragment view must exist when a value arrives.
 */
package com.velrivik.bluetoothbattery.fragment

import android.annotation.SuppressLint
import android.widget.ProgressBar
import android.widget.TextView
import com.velrivik.base.BaseSharedViewModelFragment
import com.velrivik.bluetoothbattery.R
import com.velrivik.bluetoothbattery.vm.DeviceVm
import kotlin.math.abs

class UTCFragment : BaseSharedViewModelFragment<DeviceVm>() {

    override fun getLayoutId() = R.layout.device_fragment_utc

    override fun initUi() {

    }

    override fun initData() {

    }

    override fun initListener() {

    }

    @SuppressLint("SetTextI18n")
    override fun initLiveData() {
        vm.batteryValue.observe(this) {
            // The raw value minus 2731, divided by 10, is shifted up by 20 for the bar: raw 2981
            // gives 25.0 and progress 45. Raw 2531 or lower gives 0, and values above 80 give 100.
            if ((it.getmTemperature() - 2731) / 10.0 + 20 < 0) {
                view!!.findViewById<ProgressBar>(R.id.pb_temp).progress = 0
            } else {
                if ((it.getmTemperature() - 2731) / 10.0 > 80) {
                    view!!.findViewById<ProgressBar>(R.id.pb_temp).progress = 100
                } else {
                    view!!.findViewById<ProgressBar>(R.id.pb_temp).progress =
                        ((it.getmTemperature() - 2731) / 10.0 + 20).toInt()
                }
            }
            // A raw 0 leaves both texts unchanged, although the bar above has already dropped to
            // 0. Raw 2981 shows "25,0" and, with times 1.8 plus 32, "77,0".
            if (it.getmTemperature() != 0) {
                view!!.findViewById<TextView>(R.id.text_temp).text =
                    String.format("%.1f", ((it.getmTemperature() - 2731) / 10.0))
                        .replace(".", ",")
                view!!.findViewById<TextView>(R.id.text_temp_h).text =
                    String.format("%.1f", ((it.getmTemperature() - 2731) / 10.0 * 1.8 + 32))
                        .replace(".", ",")
            }

            // Counts above 5000 fill the bar to 5000, but the text always shows the exact count.
            if (it.getmCycles() > 5000) {
                view!!.findViewById<ProgressBar>(R.id.pb_cycle).progress = 5000
            } else {
                view!!.findViewById<ProgressBar>(R.id.pb_cycle).progress = it.getmCycles()
            }
            view!!.findViewById<TextView>(R.id.text_cycle).text = it.getmCycles().toString()

            // Readings within ±100 show as zero. Larger ones fill the bar in whole thousands
            // through integer division and are printed divided by 1000 with the sign kept, so
            // -2500 gives progress 2 and "-2,5".
            if (abs(it.getmCurrent()) <= 100) {
                view!!.findViewById<ProgressBar>(R.id.pb_current).progress = 0
                view!!.findViewById<TextView>(R.id.text_current).text = "0,0"
            } else {
                view!!.findViewById<ProgressBar>(R.id.pb_current).progress =
                    abs(it.getmCurrent()) / 1000
                view!!.findViewById<TextView>(R.id.text_current).text =
                    String.format("%.1f", (it.getmCurrent().toFloat() / 1000.0))
                        .replace(".", ",")
            }
        }

        vm.attributeValue.observe(this) {
            if (abs(it.current) <= 100) {
                view!!.findViewById<ProgressBar>(R.id.pb_current).progress = 0
                view!!.findViewById<TextView>(R.id.text_current).text = "0,0"
            } else {
                view!!.findViewById<ProgressBar>(R.id.pb_current).progress =
                    abs(it.current) / 1000
                view!!.findViewById<TextView>(R.id.text_current).text =
                    String.format("%.1f", (it.current.toFloat() / 1000.0))
                        .replace(".", ",")
            }
        }

        vm.cycleVaule.observe(this) {
            if (it.cycles > 3000) {
                view!!.findViewById<ProgressBar>(R.id.pb_cycle).progress = 3000
            } else {
                view!!.findViewById<ProgressBar>(R.id.pb_cycle).progress = it.cycles
            }
            view!!.findViewById<TextView>(R.id.text_cycle).text = it.cycles.toString()
        }

        vm.temValue.observe(this) {
            // The value is already in whole degrees: 25 gives progress 45, -25 gives 0, and
            // anything above 80 gives 100.
            if (it + 20 < 0) {
                view!!.findViewById<ProgressBar>(R.id.pb_temp).progress = 0
            } else {
                if (it > 80) {
                    view!!.findViewById<ProgressBar>(R.id.pb_temp).progress = 100
                } else {
                    view!!.findViewById<ProgressBar>(R.id.pb_temp).progress = it + 20
                }
            }
            view!!.findViewById<TextView>(R.id.text_temp).text =
                it.toString().replace(".", ",")
            view!!.findViewById<TextView>(R.id.text_temp_h).text =
                String.format("%.1f", (it * 1.8 + 32)).replace(".", ",")
        }
    }
}
