/*
 * Serves a fixed list of fragments to a ViewPager as pages, and keeps the older setUserVisibleHint
 * callbacks in place of lifecycle-based visibility.
 */
package com.velrivik.bluetoothbattery.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The order of fragmentList sets the page order.
 */
class BatteryFragmentPagerAdapter(fm: FragmentManager, var fragmentList: List<Fragment>) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
    override fun getItem(position: Int): Fragment {
        // Position must lie in 0 until fragmentList.size.
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

}
