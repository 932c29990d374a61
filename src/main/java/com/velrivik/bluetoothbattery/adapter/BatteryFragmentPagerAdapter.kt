package com.velrivik.bluetoothbattery.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Behavior 0 is BEHAVIOR_SET_USER_VISIBLE_HINT. The order of fragmentList sets the page order.
 */
class BatteryFragmentPagerAdapter(fm: FragmentManager, var fragmentList: List<Fragment>) :
        FragmentPagerAdapter(fm, 0) {
    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

}
