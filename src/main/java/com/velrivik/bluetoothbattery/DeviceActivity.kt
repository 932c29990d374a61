/*
 * Shows one battery device, passed in the "device" extra, as four swipeable fragment pages under a
 * tab bar whose icons switch between selected and normal drawables. A row of four labels shows
 * only the label of the current tab. initData stores the entity, hands it to DeviceVm and
 * registers for EventBus rename events. initUi builds the title bar and the pager. The view model
 * is asked to listen and fetch the version on every resume, and the screen finishes when
 * closeActivityValue emits true. Leaving through back disconnects through the view model, and
 * onDestroy unregisters from EventBus.
 */
package com.velrivik.bluetoothbattery

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.androidkun.xtablayout.XTabLayout
import com.velrivik.base.BaseActivity
import com.velrivik.base.Event.Event
import com.velrivik.base.Event.RENAME_SUCCESS_ACTION
import com.velrivik.bluetoothbattery.adapter.BatteryFragmentPagerAdapter
import com.velrivik.bluetoothbattery.fragment.BasicFragment
import com.velrivik.bluetoothbattery.fragment.BuyFragment
import com.velrivik.bluetoothbattery.fragment.EventsFragment
import com.velrivik.bluetoothbattery.fragment.UTCFragment
import com.velrivik.bluetoothbattery.vm.DeviceVm
import com.velrivik.tsmart.ble.Util.SmartPowerUtil
import com.velrivik.tsmart.ble.entity.BatteryEntity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeviceActivity : BaseActivity<DeviceVm>() {

    /**
     * Stays null until initData runs, and selectTextIndex does nothing while it is null.
     */
    private var textViewArray: Array<TextView>? = null
    lateinit var device: BatteryEntity
    /**
     * Indexed by tab position, so this array and norDrawableArray must each list four icons in the
     * same order as the fragments built in initFragment.
     */
    private val selDrawableArray = arrayOf(
            R.drawable.tab_icon_basic_sel,
            R.drawable.tab_icon_uitc_sel,
            R.drawable.tab_icon_system_sel,
            R.drawable.tab_icon_buy_sel)
    private val norDrawableArray = arrayOf(
            R.drawable.tab_icon_basic_nor,
            R.drawable.tab_icon_uitc_nor,
            R.drawable.tab_icon_system_nor,
            R.drawable.tab_icon_buy_nor
    )

    override fun getCenterLayoutId(): Int {
        return R.layout.device_activity_device
    }

    override fun initData() {
        textViewArray = arrayOf(
                findViewById(R.id.tv_basic),
                findViewById(R.id.tv_info),
                findViewById(R.id.tv_system),
                findViewById(R.id.tv_buy)
        )
        // The `!!` throws at once if the launching intent has no "device" extra.
        device = intent.getParcelableExtra<BatteryEntity>("device")!!
        vm.init(device,this)
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)

    }

    override fun onResume() {
        super.onResume()
        vm.initListener()
        vm.getVision()
    }

    override fun initUi() {
        initTitleBar()
        initFragment()
    }

    private fun initFragment() {
        val fragments = arrayListOf<Fragment>(BasicFragment(), UTCFragment(), EventsFragment(), BuyFragment())
        findViewById<ViewPager>(R.id.view_pager).adapter = BatteryFragmentPagerAdapter(supportFragmentManager, fragments)
        // Swipes on the pager are fed back to the tab bar so the selected tab follows the page.
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(XTabLayout.TabLayoutOnPageChangeListener(findViewById<XTabLayout>(R.id.tab_layout)))
        findViewById<XTabLayout>(R.id.tab_layout).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))
        // With four pages, a limit of 3 keeps every page alive, so switching tabs never recreates
        // a fragment.
        findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = 3
        // Drops the tabs that setupWithViewPager created so the four icon-only tabs below replace
        // them; only the first uses the selected icon because it starts selected.
        findViewById<XTabLayout>(R.id.tab_layout).removeAllTabs()
        findViewById<XTabLayout>(R.id.tab_layout).addTab(
                findViewById<XTabLayout>(R.id.tab_layout).newTab().setIcon(selDrawableArray[0]))
        findViewById<XTabLayout>(R.id.tab_layout).addTab(
                findViewById<XTabLayout>(R.id.tab_layout).newTab().setIcon(norDrawableArray[1]))
        findViewById<XTabLayout>(R.id.tab_layout).addTab(
                findViewById<XTabLayout>(R.id.tab_layout).newTab().setIcon(norDrawableArray[2]))
        findViewById<XTabLayout>(R.id.tab_layout).addTab(
                findViewById<XTabLayout>(R.id.tab_layout).newTab().setIcon(norDrawableArray[3]))
        findViewById<XTabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab) {
                // tab.position indexes both icon arrays directly, so a tab beyond the fourth would
                // overrun them.
                tab.icon = getDrawable(selDrawableArray[tab.position])
                findViewById<ViewPager>(R.id.view_pager).setCurrentItem(tab.position, true)
                selectTextIndex(tab.position)
            }

            override fun onTabUnselected(tab: XTabLayout.Tab) {
                tab.icon = getDrawable(norDrawableArray[tab.position])
            }

            override fun onTabReselected(tab: XTabLayout.Tab) {}
        })
        // Nothing fires onTabSelected for the initial tab, so the first label is shown by hand.
        selectTextIndex(0)
    }

    // 选择文本的位置
    fun selectTextIndex(index: Int) {
        if (textViewArray != null) {
            val count = textViewArray!!.size
            // For example, index 2 makes tv_system VISIBLE and the other three INVISIBLE, which
            // keeps their layout space.
            for (i in 0 until count) {
                if (i == index) {
                    textViewArray!![i].setVisibility(View.VISIBLE)
                } else {
                    textViewArray!![i].setVisibility(View.INVISIBLE)
                }
            }
        }
    }

    private fun initTitleBar() {
        // Reads device.name, so initData must already have set the lateinit device.
        mTitleBar.tv_title?.let {
            it.text =device.name
            it .setTextColor(ContextCompat.getColor(this, R.color.white))
        }
        mTitleBar.setRight2Drawable(R.drawable.nav_icon_more)
        mTitleBar.setLeftDrawable(R.drawable.nav_icon_return)
        // Both clicks arrive in onClick below.
        mTitleBar.tv_right2?.setOnClickListener(this)
        mTitleBar.tv_left?.setOnClickListener(this)
    }

    override fun observeLiveData() {
        vm.closeActivityValue.observe(this,
                Observer { close: Boolean ->
                    if (close) {
                        finish()
                    }
                })
    }

    override fun removeObserverLiveData() {}


    override fun onClick(v: View) {
        super.onClick(v)
        // Opens MoreActivity with the same entity under the same "device" key.
        if (v == mTitleBar.tv_right2) {
            val intent = Intent(this@DeviceActivity, MoreActivity::class.java)
            intent.putExtra("device", device)
            startActivity(intent)
        }else if(v == mTitleBar.tv_left){
            // Goes through the override below, so the title-bar arrow also disconnects.
            onBackPressed()
        }
    }


    /**
     * MAIN delivery runs this on the UI thread, so it can touch the title view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshName(event: Event) {
        // Actions other than RENAME_SUCCESS_ACTION are ignored.
        when (event.action) {
            RENAME_SUCCESS_ACTION -> {
                device.setName(event.content)
                mTitleBar.tv_title?.let {
                    it.text = device.name
                }
            }
        }
    }

    override fun onBackPressed() {
        // Disconnects before super finishes the screen.
        vm.disconnect()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Sets the SmartPowerUtil custom-device flag to true whenever this screen is destroyed.
        SmartPowerUtil.setIsCustomDevice(true)
    }
}
