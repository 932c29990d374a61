/*
 * Drives the Robolectric environment for the screen tests. ready sets permissions, location mode
 * and the Bluetooth adapter state. open and follow build activities and record their controllers,
 * and rows, texts and toast read back what a user would see. Every activity opened here stays in
 * opened so that tearDown can destroy it and release BleManager, which outlives a single test.
 */
package com.velrivik.bluetoothbattery

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrivik.battery.BatteryStandIn
import com.velrivik.lib.ble.BleManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The host's part for the tests: what a user and Android do around the app. */
object Host {
    /**
     * Controllers in the order open built them; tearDown walks this list backwards, so the newest
     * screen is destroyed first.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /** Permissions granted, location and Bluetooth on, unless told otherwise. */
    fun ready(bluetooth: Boolean = true, location: Boolean = true, permissions: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        val all = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissions) shadowOf(app).grantPermissions(*all) else shadowOf(app).denyPermissions(*all)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE,
            if (location) Settings.Secure.LOCATION_MODE_HIGH_ACCURACY else Settings.Secure.LOCATION_MODE_OFF)
        // With bluetooth false the adapter reports STATE_OFF, and the list screen then asks for
        // Bluetooth to be enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(if (bluetooth) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
    }

    fun idle(ms: Long = 0) {
        // With ms 0, only tasks already due on the main looper run; with ms 600, the clock moves
        // on 600 ms and every task due in that span runs.
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) else shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T : Activity> open(cls: Class<T>, intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    /** Opens the screen that [from] started last, as Android would. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so a second follow from the same
        // screen needs a second start; the !! fails the test if nothing was started.
        val intent = shadowOf(from).nextStartedActivity!!
        check(intent.component!!.className == cls.name) { "started ${intent.component}" }
        return open(cls, intent)
    }

    /** MainActivity with the scan running long enough to see the batteries in range. */
    fun mainWithList(): MainActivity = open(MainActivity::class.java).also { idle(600) }

    /**
     * Only children the RecyclerView has laid out are read, each one joined from its visible
     * texts, e.g. "BATT-02 -50dB".
     */
    fun rows(main: MainActivity): List<String> = main.findViewById<RecyclerView>(R.id.list_ble).let { list ->
        (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" ") }
    }

    /** Taps the battery's row and opens the battery screen once it connected. */
    fun connect(battery: BatteryStandIn): DeviceActivity {
        val main = mainWithList()
        tapRow(main, battery.name)
        idle()
        return follow(main, DeviceActivity::class.java)
    }

    fun tapRow(main: MainActivity, name: String) {
        // name in texts must match one whole TextView text, not a substring; first throws if no
        // row has it.
        val list = main.findViewById<RecyclerView>(R.id.list_ble)
        (0 until list.childCount).map { list.getChildAt(it) }.first { name in texts(it) }.performClick()
    }

    fun texts(v: View): List<String> = when {
        // A hidden view adds nothing, not even through its children, and blank texts are dropped.
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    /** Closes what a test opened, so the next one starts clean. */
    fun tearDown() {
        // runCatching keeps one failing lifecycle step from leaving later controllers open.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        // BleManager.instance() is shared by every test, so it is given the application and
        // released here; the idle then runs whatever the release posted.
        BleManager.instance().init(RuntimeEnvironment.getApplication())
        BleManager.instance().release()
        idle()
    }
}
