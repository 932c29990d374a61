/*
 * Shows the battery's charge, voltage, capacity, state, remaining time and health on the basic
 * page, fed by three LiveData streams from the shared DeviceVm: batteryValue, cycleVaule and
 * attributeValue. All three observers write into the same views, so each view shows whatever the
 * latest emission from any stream put there. Each observer looks up its views through
 * requireView() every time it runs, so it needs the fragment's view to exist when it fires.
 * Numbers are shown with one decimal, and any dot in the result becomes a comma.
 */
package com.velrivik.bluetoothbattery.fragment

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.velrivik.base.BaseSharedViewModelFragment
import com.velrivik.base.views.CustomeProgress
import com.velrivik.bluetoothbattery.R
import com.velrivik.bluetoothbattery.vm.DeviceVm

class BasicFragment : BaseSharedViewModelFragment<DeviceVm>() {
    override fun getLayoutId(): Int {
        return R.layout.device_fragment_basic
    }

    override fun initUi() {

    }

    override fun initData() {

    }

    override fun initLiveData() {

        vm.batteryValue.observe(this, Observer {
            // State of charge, in percent, drives the progress ring; voltage is divided by 1000,
            // so 12345 shows as "12,3V".
            requireView().findViewById<CustomeProgress>(R.id.home_customeprogress)
                .update(it.getmSoc())
            requireView().findViewById<TextView>(R.id.voltage)
                .setText(String.format("%.1f", it.getmVoltage().toFloat() / 1000.0).replace(".", ",") + "V")
            // Capacity is divided by 1000 to give Ah: 20000 shows as "20,0Ah".
            requireView().findViewById<TextView>(R.id.capacity)
                .setText(String.format("%.1f", it.getmCapacity().toFloat() / 1000).replace(".", ",") + "Ah")
            // 剩余时间
            val curent = Math.abs(it.getmCurrent()) / 1000f
            // Current above 100 counts as charging, below -100 as discharging, and -100 to 100
            // inclusive as idle, so both time estimates divide by at least 0.1 and never by zero.
            if (it.getmCurrent() > 100) { // 充电中：mCurrent > 100
                requireView().findViewById<TextView>(R.id.text_state)
                    .text = getString(R.string.device_status_charging)
                // Remaining time to full is the missing fraction of capacity divided by the
                // current: soc 50, capacity 10000, current 4000 gives 0.5 × 10 / 4 = 1.25, shown
                // as 1 h 15 min.
                val time = (100 - it.getmSoc()) / 100f * (it.getmCapacity() / 1000f) / curent
                val hour = time.toInt()
                // Minutes come from the fractional hour and are truncated, not rounded.
                var min = ((time - hour)*60).toInt()
                requireView().findViewById<TextView>(R.id.text_hour)
                    .setText(hour.toString())
                requireView().findViewById<TextView>(R.id.text_min)
                    .setText(min.toString())
                requireView().findViewById<TextView>(R.id.tips).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.time_layout).visibility =
                    View.VISIBLE
            } else if (it.getmCurrent() < -100) { // 耗电：mCurrent < -100
                requireView().findViewById<TextView>(R.id.tips).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.time_layout).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.text_state)
                    .text = getString(R.string.device_status_discharging)
                // Time to empty is the remaining fraction of capacity divided by the absolute
                // current: soc 75, capacity 10000, current -3000 gives 0.75 × 10 / 3 = 2.5, shown
                // as 2 h 30 min.
                val time = it.getmSoc() / 100f * (it.getmCapacity() / 1000f) / curent
                val hour = time.toInt()
                var min = ((time - hour)*60).toInt()
                requireView().findViewById<TextView>(R.id.text_hour)
                    .setText(hour.toString())
                requireView().findViewById<TextView>(R.id.text_min)
                    .setText(min.toString())
            } else {
                // Idle hides the tip and time row and puts dashes in the hour and minute fields.
                requireView().findViewById<TextView>(R.id.tips).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.time_layout).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.text_state)
                    .text = getString(R.string.device_status)
                requireView().findViewById<TextView>(R.id.text_hour)
                    .setText("--")
                requireView().findViewById<TextView>(R.id.text_min)
                    .setText("--")
            }
            // 寿命 cycle次数 >2000，寿命偏短（good）， <= 2000 ，寿命正常（perfect）
            if (it.getmCycles() > 2000) {
                requireView().findViewById<TextView>(R.id.text_health)
                    .setText(getString(R.string.good))
            } else {
                requireView().findViewById<TextView>(R.id.text_health)
                    .setText(getString(R.string.perfect))
            }
        })
        vm.cycleVaule.observe(this, Observer {
            // This stream updates only the progress ring, the capacity (taken from fcc and
            // converted to Ah as above) and health, so voltage and state keep the values set by
            // the other streams.
            requireView().findViewById<CustomeProgress>(R.id.home_customeprogress)
                .update(it.soc)
            requireView().findViewById<TextView>(R.id.capacity)
                .setText(String.format("%.1f", it.fcc.toFloat() / 1000).replace(".", ",") + "Ah")

            if (it.cycles > 2000) {
                requireView().findViewById<TextView>(R.id.text_health)
                    .setText(getString(R.string.good))
            } else {
                requireView().findViewById<TextView>(R.id.text_health)
                    .setText(getString(R.string.perfect))
            }
        })
        vm.attributeValue.observe(this, Observer {
            // This stream's voltage is divided by 100, not 1000: 1234 shows as "12,3V".
            requireView().findViewById<TextView>(R.id.voltage)
                .setText(String.format("%.1f", it.voltage.toFloat() / 100.0).replace(".", ",") + "V")
            // A state outside 0 to 4 matches no branch and leaves the state, tip and time views
            // unchanged.
            when (it.state.toInt()) {
                0 -> { // 待机
                    requireView().findViewById<TextView>(R.id.text_state)
                        .text = getString(R.string.device_status)
                    requireView().findViewById<TextView>(R.id.tips).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.time_layout).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.text_hour)
                        .setText("--")
                    requireView().findViewById<TextView>(R.id.text_min)
                        .setText("--")
                }

                1 -> { // 充电
                    requireView().findViewById<TextView>(R.id.text_state)
                        .text = getString(R.string.device_status_charging)
                    // chargeTime is split by 60 into the hour and minute fields: 135 shows 2 and
                    // 15.
                    requireView().findViewById<TextView>(R.id.text_hour)
                        .setText((it.chargeTime / 60).toString())
                    requireView().findViewById<TextView>(R.id.text_min)
                        .setText((it.chargeTime % 60).toString())
                    requireView().findViewById<TextView>(R.id.tips).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.time_layout).visibility =
                        View.VISIBLE
                }

                2 -> { // 放电
                    requireView().findViewById<TextView>(R.id.text_state)
                        .text = getString(R.string.device_status_discharging)
                    // disChargeTime is split the same way as chargeTime: 90 shows 1 and 30.
                    requireView().findViewById<TextView>(R.id.text_hour)
                        .setText((it.disChargeTime / 60).toString())
                    requireView().findViewById<TextView>(R.id.text_min)
                        .setText((it.disChargeTime % 60).toString())
                    requireView().findViewById<TextView>(R.id.tips).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.time_layout).visibility =
                        View.VISIBLE
                }

                3 -> { // 发热
                    requireView().findViewById<TextView>(R.id.text_state)
                        .text = getString(R.string.device_status_heating)
                    requireView().findViewById<TextView>(R.id.tips).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.time_layout).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.text_hour)
                        .setText("--")
                    requireView().findViewById<TextView>(R.id.text_min)
                        .setText("--")
                }

                4 -> { // 升级状态
                    requireView().findViewById<TextView>(R.id.tips).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.time_layout).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.text_hour)
                        .setText("--")
                    requireView().findViewById<TextView>(R.id.text_min)
                        .setText("--")
                    // Unlike the other states, this text is a fixed string and not a string
                    // resource.
                    requireView().findViewById<TextView>(R.id.text_state).text = "Status\uff1aBootload"
                }
            }
        })

    }

    override fun initListener() {

    }
}
