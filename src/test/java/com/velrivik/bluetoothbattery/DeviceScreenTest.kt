/*
 * Robolectric tests that open DeviceActivity on a connected battery and check what it shows and
 * does: the four pages and their tab markers, values from old- and new-protocol frames, the event
 * timeline, the buy page's intents, and what happens when the link drops. open brings the battery
 * in range, connects it through Host and idles the main looper, so each test begins with the
 * screen showing; Host.tearDown runs after each test.
 */
package com.velrivik.bluetoothbattery

import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.androidkun.xtablayout.XTabLayout
import com.velrivik.base.adapter.BaseRecyclerAdapter
import com.velrivik.base.views.CustomeProgress
import com.velrivik.battery.BatteryStandIn
import com.velrivik.bluetoothbattery.Constant.CustomerNum
import com.velrivik.bluetoothbattery.entity.ConnectEvent
import com.velrivik.bluetoothbattery.entity.EventItem
import com.velrivik.tsmart.ble.entity.BatteryEntity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedSystemClock
import org.robolectric.shadows.ShadowToast

/** Jobs 6-11: the battery screen, its four pages and a lost link. */
@RunWith(RobolectricTestRunner::class)
class DeviceScreenTest {
    @After fun tearDown() = Host.tearDown()

    /**
     * Filled by onConnect only while a test has registered itself with EventBus.
     */
    private val connectEvents = mutableListOf<Int>()
    @Subscribe fun onConnect(e: ConnectEvent) { connectEvents += e.type }

    private fun open(newProtocol: Boolean = true): Pair<BatteryStandIn, DeviceActivity> {
        Host.ready()
        val battery = BatteryStandIn("C0:FF:EE:00:00:06", "BATT-06", -50).apply { this.newProtocol = newProtocol; inRange() }
        return battery to Host.connect(battery).also { Host.idle() }
    }

    private fun DeviceActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun DeviceActivity.bar(id: Int) = findViewById<ProgressBar>(id).progress
    /**
     * One flag per page marker in tab order; only(i) is the expected list with just marker i
     * visible.
     */
    private fun DeviceActivity.markers() = listOf(R.id.tv_basic, R.id.tv_info, R.id.tv_system, R.id.tv_buy)
            .map { findViewById<View>(it).visibility == View.VISIBLE }
    private fun only(i: Int) = List(4) { it == i }

    /** Loops the main looper while app threads (the reconnect coroutine) run, until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after 250 rounds of 20 ms sleep, about five seconds of real time, then fails if
        // done is still false.
        var n = 0
        while (!done() && n++ < 250) { Thread.sleep(20); Host.idle() }
        assertTrue("timed out", done())
    }

    @Test fun batteryScreenPagesTitleMoreAndBack() {
        val (battery, device) = open()
        val pager = device.findViewById<ViewPager>(R.id.view_pager)
        val tabs = device.findViewById<XTabLayout>(R.id.tab_layout)
        assertEquals(4, pager.adapter!!.count)
        assertEquals(4, tabs.childCount)
        assertEquals(only(0), device.markers())
        // Tab clicks and setting the pager directly both move the visible marker along with the
        // page.
        tabs.getChildAt(2).performClick()
        Host.idle()
        assertEquals(2, pager.currentItem)
        assertEquals(only(2), device.markers())
        pager.currentItem = 1
        Host.idle()
        assertEquals(only(1), device.markers())
        tabs.getChildAt(3).performClick()
        assertEquals(3, pager.currentItem)
        // The title is the battery's advertised name.
        assertEquals("BATT-06", device.mTitleBar.tv_title!!.text.toString())

        // The right title button opens MoreActivity with the battery's entity as the device extra,
        // identified here by its MAC.
        device.mTitleBar.tv_right2!!.performClick()
        val more = shadowOf(device).nextStartedActivity
        assertEquals(MoreActivity::class.java.name, more.component!!.className)
        assertEquals("C0:FF:EE:00:00:06", more.getParcelableExtra<BatteryEntity>("device")!!.mac)

        // Back closes the GATT link as well as finishing the screen.
        assertTrue(shadowOf(battery.gatt).isConnected)
        device.mTitleBar.tv_left!!.performClick()
        Host.idle()
        assertFalse(shadowOf(battery.gatt).isConnected)
        assertTrue(device.isFinishing)
        // Once the screen is gone its pages no longer listen to the battery's view model.
        Host.tearDown()
        assertFalse(device.vm.toastShow.hasObservers())
    }

    @Test fun basicPageFromBothProtocols() {
        val (battery, device) = open(newProtocol = false)
        val ring = device.findViewById<CustomeProgress>(R.id.home_customeprogress)
        fun shown() = listOf(R.id.voltage, R.id.capacity, R.id.text_state, R.id.text_hour, R.id.text_min, R.id.text_health).map { device.text(it) }
        // Old protocol: charging, 50 % of 100 Ah at 20 A: 2 h 30 min to full.
        battery.sendOld(12800, 20000, 100000, 100, 50, 2981, 0)
        Host.idle()
        // 12800 mV shows as 12,8V and 100000 mAh as 100,0Ah with a comma decimal; the ring follows
        // SOC 50.
        assertEquals(50, ring.value)
        // 100 cycles rate as perfect here and 2001 as good below.
        assertEquals(listOf("12,8V", "100,0Ah", Host.string(R.string.device_status_charging), "2", "30", Host.string(R.string.perfect)), shown())
        assertEquals(View.VISIBLE, device.findViewById<View>(R.id.time_layout).visibility)
        // Idle, worn: no time, health good.
        battery.sendOld(13100, 50, 100000, 2001, 80, 2981, 0)
        Host.idle()
        // 50 mA counts as idle: the time fields read -- and their layout is hidden.
        assertEquals(listOf("13,1V", "100,0Ah", Host.string(R.string.device_status), "--", "--", Host.string(R.string.good)), shown())
        assertEquals(View.GONE, device.findViewById<View>(R.id.time_layout).visibility)

        // New protocol: BATTERYSTATE of our customer unlocks CYCLE; voltage in 10 mV, 135 min to full.
        battery.sendBatteryState(1, 16, 1264, 5000, 135, 0)
        battery.sendCycle(55, 50000, 300)
        Host.idle()
        assertEquals(55, ring.value)
        // 1264 × 10 mV = 12.64 V shows as 12,6V, 50000 mAh as 50,0Ah, and 135 minutes split into 2
        // h 15 min; SOC 55 replaces the old frame's 50 on the ring.
        assertEquals(listOf("12,6V", "50,0Ah", Host.string(R.string.device_status_charging), "2", "15", Host.string(R.string.perfect)), shown())
        // State 4 shows as Bootload after a full-width colon, and no charging time is shown.
        battery.sendBatteryState(4, 16, 1264, 0, 0, 0)
        Host.idle()
        assertEquals("Status\uff1aBootload", device.text(R.id.text_state))
        assertEquals("--", device.text(R.id.text_hour))
    }

    @Test fun utcPageTemperatureCyclesCurrent() {
        val (battery, device) = open(newProtocol = false)
        fun shown() = listOf(R.id.text_temp, R.id.text_temp_h, R.id.text_cycle, R.id.text_current).map { device.text(it) }
        battery.sendOld(12800, -2500, 100000, 123, 50, 2981, 0)
        Host.idle()
        // (2981 - 2731) / 10 = 25,0 °C, which is 77,0 °F; -2500 mA shows as -2,5 A.
        assertEquals(listOf("25,0", "77,0", "123", "-2,5"), shown())
        // The temperature bar reads 45 at 25 °C here and 51 at 31 °C below, °C plus 20 in both
        // cases; the cycle bar shows the cycle count.
        assertEquals(listOf(45, 123, 2), listOf(device.bar(R.id.pb_temp), device.bar(R.id.pb_cycle), device.bar(R.id.pb_current)))
        // New protocol: the average of the sensors that are there (30 and 33 -> 31 °C).
        battery.sendBatteryState(2, 16, 1280, -50, 0, 0)
        battery.sendNumber(4, 2)
        battery.sendCellTem(30, 33)
        Host.idle()
        // Sensors at 30 and 33 °C average 31.5, shown as 31, and 31 × 1.8 + 32 = 87,8 °F; cycles
        // keep the old frame's 123 and -50 mA shows as 0,0.
        assertEquals(listOf("31", "87,8", "123", "0,0"), shown())
        assertEquals(51, device.bar(R.id.pb_temp))
    }

    @Test fun eventsPageTimelineNewestFirst() {
        val (battery, device) = open(newProtocol = false)
        @Suppress("UNCHECKED_CAST")
        val list = device.findViewById<RecyclerView>(R.id.event_list).adapter as BaseRecyclerAdapter<EventItem>
        // Status bit 0, the AFE short bit and SOC 5 while discharging; sent twice, logged once.
        repeat(2) { battery.sendOld(12000, -3000, 100000, 10, 5, 2981, 0x01, afeStatus = 0x20) }
        Host.idle()
        // Clearing the status and AFE bits adds short_to_normal and temp_normal on top; SOC
        // climbing back to 50 adds no entry, and the repeated first frame added nothing.
        battery.sendOld(12000, -3000, 100000, 10, 50, 2981, 0)
        Host.idle()
        val events = (0 until list.itemCount).map { list.getItem(it)!!.event }
        assertEquals(listOf(R.string.event_temp_normal, R.string.energy_short_to_normal, R.string.event_charging,
                R.string.energy_short, R.string.event_low_power).map { Host.string(it) }, events)

        // Low SOC latched by an old frame does not hide a short reported by a new one.
        battery.sendOld(12000, -3000, 100000, 10, 5, 2981, 0)
        Host.idle()
        battery.sendBatteryState(2, CustomerNum.CUSTOMER, 1200, -3000, 0, 0)
        // A new-protocol ERRSTATE with state2 0x08 logs a short above the low-power entry the old
        // frame just logged.
        battery.sendErrState(0, 0x08)
        Host.idle()
        assertEquals(listOf(R.string.energy_short, R.string.event_low_power).map { Host.string(it) },
                (0..1).map { list.getItem(it)!!.event })
    }

    @Test fun buyPageDialsBrowsesAndMails() {
        val (_, device) = open()
        device.findViewById<View>(R.id.item_telephone).performClick()
        val dial = shadowOf(device).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The phone and email intents use the text shown on the page; the web one uses the string
        // resource.
        assertEquals("tel:" + device.text(R.id.phone), dial.dataString)
        device.findViewById<View>(R.id.item_web).performClick()
        val web = shadowOf(device).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("http://" + Host.string(R.string.web), web.dataString)
        device.findViewById<View>(R.id.item_email).performClick()
        val chooser = shadowOf(device).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Mail goes through a chooser wrapping a SENDTO intent.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + device.text(R.id.email), mail.dataString)
    }

    @Test fun linkLostTellsAndReconnectsAfterThreeSeconds() {
        val (battery, device) = open()
        val firstGatt = battery.gatt
        // Registering lets onConnect record the ConnectEvent types posted while the link is
        // restored.
        EventBus.getDefault().register(this)
        val lost = SystemClock.uptimeMillis()
        battery.drop()
        waitFor { Host.toast() == Host.string(R.string.connect_success) }
        EventBus.getDefault().unregister(this)
        assertTrue(ShadowToast.showedToast(Host.string(R.string.disconnect)))
        // Exactly one ConnectEvent, of type 1, is posted across the drop and reconnect.
        assertEquals(listOf(1), connectEvents)
        assertNotSame(firstGatt, battery.gatt)
        assertTrue(shadowOf(battery.gatt).isConnected)
        // The reconnect waited at least 3000 ms on the Robolectric clock and replaced the GATT
        // object.
        assertTrue(SystemClock.uptimeMillis() - lost >= 3000)
        assertFalse(device.isFinishing)

        // Back during the next 3 s wait: no reconnect after it. Holding the clock's lock holds the
        // retry's sleep until the user has left.
        val secondGatt = battery.gatt
        synchronized(ShadowPausedSystemClock::class.java) {
            battery.drop()
            Host.idle()
            device.mTitleBar.tv_left!!.performClick()
            Host.idle()
        }
        // About a second of rounds gives a late retry the chance to run; the unchanged GATT shows
        // none did.
        repeat(50) { Thread.sleep(20); Host.idle() }
        assertSame(secondGatt, battery.gatt)
        assertTrue(device.isFinishing)
    }

    /** DeviceVm reads System.currentTimeMillis(), which follows Robolectric's clock only in instrumented classes. */
    @Config(instrumentedPackages = ["com.velrivik.bluetoothbattery.vm"])
    @Test fun lostBatteryClosesTheScreenAfterThirtySeconds() {
        val (battery, device) = open()
        device.mTitleBar.tv_right2!!.performClick()
        val more = Host.follow(device, MoreActivity::class.java)
        // The battery stops answering connects, so every retry fails while MoreActivity sits on
        // top of the screen.
        battery.answersConnect = false
        val lost = SystemClock.uptimeMillis()
        battery.drop()
        var n = 0
        // Up to 200 rounds of a 20 ms real sleep and Host.idle(500), ending once the screen is
        // finishing.
        while (!device.isFinishing && n++ < 200) { Thread.sleep(20); Host.idle(500) }
        assertTrue(device.isFinishing && more.isFinishing)
        // Both screens close only after 30 000 ms on the Robolectric clock, with the timeout toast
        // last.
        assertTrue(SystemClock.uptimeMillis() - lost >= 30_000)
        assertEquals(Host.string(R.string.disconnect_timeout), Host.toast())
    }

    /** CYCLE shows only after a BATTERYSTATE of our customer, and a later one of another customer locks it again. */
    @Test fun customerCodeGatesCycle() {
        val (battery, device) = open()
        fun shown() = listOf(R.id.voltage, R.id.capacity).map { device.text(it) } +
                device.findViewById<CustomeProgress>(R.id.home_customeprogress).value.toString()
        battery.sendCycle(55, 50000, 300)
        Host.idle()
        // Before any BATTERYSTATE, a CYCLE frame changes nothing: voltage and capacity read -- and
        // the ring 0.
        assertEquals(listOf("--", "--", "0"), shown())
        battery.sendBatteryState(1, 16, 1264, 5000, 135, 0)
        battery.sendBatteryState(1, 7, 1300, 5000, 135, 0)
        battery.sendCycle(55, 50000, 300)
        Host.idle()
        // The code-7 frame after the code-16 one locks CYCLE again and its 1300 (13,0 V) is not
        // shown: voltage stays 12,6V, capacity -- and the ring 0.
        assertEquals(listOf("12,6V", "--", "0"), shown())
    }
}
