package com.velrivik.bluetoothbattery

import com.velrivik.battery.BatteryStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListScreenTest {
    @After fun tearDown() = Host.tearDown()

    @Test fun connectOpensTheBatteryScreen() {
        Host.ready()
        val battery = BatteryStandIn("C0:FF:EE:00:00:05", "BATT-05", -50).apply { inRange() }
        val device = Host.connect(battery)
        assertEquals("BATT-05", device.mTitleBar.tv_title!!.text.toString())
        assertTrue(battery.gatt != null)
    }
}
