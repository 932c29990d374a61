/*
 * Checks the splash and list screens end to end: the splash timing, the permission, Bluetooth and
 * location prompts before scanning, the ten-second scan with its RSSI order and service filter,
 * name search, and connecting to a battery or failing to. Each test starts from Host.ready and
 * puts batteries in range before the list scans; Host.tearDown runs after every test.
 */
package com.velrivik.bluetoothbattery

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.EditText
import com.velrivik.battery.BatteryStandIn
import com.velrivik.lib.ble.BleManager
import com.velrivik.tsmart.ble.Util.Constant
import com.velrivik.tsmart.ble.entity.BatteryEntity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ListScreenTest {
    @After fun tearDown() = Host.tearDown()

    /**
     * Reads the view's own visibility only, so a visible view inside a hidden parent still counts
     * as shown here.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun dialog() = ShadowDialog.getLatestDialog()?.isShowing == true
    /**
     * The rotating icon counts as a running scan only while it is visible and still has its
     * animation.
     */
    private fun scanning(main: MainActivity) = shown(main, R.id.image_rotate) &&
            main.findViewById<View>(R.id.image_rotate).animation != null

    @Test fun splashOpensTheListAfterOneAndAHalfSeconds() {
        Host.ready()
        // The clock is read before open, so the 1499 ms below count from the splash's creation and
        // not from the end of setup.
        val created = SystemClock.uptimeMillis()
        val welcome = Host.open(WelcomeActivity::class.java)
        assertFalse(shown(welcome, R.id.title_bar))
        assertFalse(shown(welcome, R.id.view_top))
        // Idling up to 1499 ms after creation starts nothing. One more millisecond, 1500 in all,
        // starts MainActivity and finishes the splash.
        Host.idle(created + 1499 - SystemClock.uptimeMillis())
        assertNull(shadowOf(welcome).peekNextStartedActivity())
        assertFalse(welcome.isFinishing)
        Host.idle(1)
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
    }

    @Test fun missingPermissionsAreAskedAndRefusingBluetoothCloses() {
        Host.ready(bluetooth = false, permissions = false)
        val main = Host.open(MainActivity::class.java)
        val asked = shadowOf(main).lastRequestedPermission
        val bt = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE)
        // Only the three Bluetooth permissions are asked for first, even though location and
        // storage were denied too.
        assertArrayEquals(bt, asked.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*bt)
        // Once they are granted with Bluetooth still off, the screen asks to enable Bluetooth
        // instead of scanning; cancelling that request closes the list.
        main.onRequestPermissionsResult(asked.requestCode, bt, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        val enable = shadowOf(main).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
        assertFalse(scanning(main))
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_CANCELED, null)
        assertTrue(main.isFinishing)

        // Location turned off while Bluetooth was being enabled: the location dialog, no scan.
        val again = Host.open(MainActivity::class.java)
        val enableAgain = shadowOf(again).nextStartedActivityForResult
        // Host.ready here also turns Bluetooth on and grants every permission, so only the
        // location setting stands between the enable result and a scan.
        Host.ready(location = false)
        shadowOf(again).receiveResult(enableAgain.intent, Activity.RESULT_OK, null)
        assertTrue(dialog())
        assertFalse(scanning(again))
    }

    @Test fun locationOffShowsTheDialog() {
        Host.ready(location = false)
        val declined = Host.open(MainActivity::class.java)
        assertTrue(dialog())
        // Cancel closes the screen. On the next screen, confirm opens the location settings, and
        // coming back with location on starts the scan.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_cancel).performClick()
        assertTrue(declined.isFinishing)

        val main = Host.open(MainActivity::class.java)
        assertFalse(scanning(main))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_confirm).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        assertFalse(dialog())
        Host.ready()
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertTrue(scanning(main))
    }

    @Test fun scanListsBatteriesOnlyStrongestFirstWithoutRepeats() {
        Host.ready()
        val main = Host.open(MainActivity::class.java)
        assertTrue(scanning(main))
        // A scan shows its indicator for ten seconds; when it ends with nothing found, the empty
        // view appears.
        Host.idle(10_000)
        assertFalse(scanning(main))
        assertTrue(shown(main, R.id.emty_view))

        BatteryStandIn("C0:FF:EE:00:00:01", "BATT-01", -70).inRange()
        BatteryStandIn("C0:FF:EE:00:00:02", "BATT-02", -50).inRange()
        // Tapping the bottom bar starts a fresh scan and hides the empty view at once.
        main.findViewById<View>(R.id.bottom_layout).performClick()
        assertTrue(scanning(main))
        assertFalse(shown(main, R.id.emty_view))
        // A device that advertises another service (0x180D), louder than both batteries.
        val other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:09")
        shadowOf(other).setName("OTHER")
        // The record holds flags 6, a complete 16-bit UUID list with 0x180D in little-endian, then
        // the five-byte complete local name OTHER. The list must leave this device out although it
        // is the loudest, at -30 dBm.
        val record = byteArrayOf(2, 1, 6, 3, 3, 0x0D, 0x18, 6, 9) + "OTHER".toByteArray()
        val result = ScanResult(other, ScanRecord.parseFromBytes(record), -30, SystemClock.elapsedRealtimeNanos())
        // toList copies the callbacks first, then the same result goes to every scan callback
        // registered at that moment.
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.toList()
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        Host.idle(2_000)
        assertEquals(listOf("BATT-02 -50dB", "BATT-01 -70dB"), Host.rows(main))
        assertTrue(scanning(main))
        // Another 8 s completes the 10 s since the restart. The scan stops, but both rows stay,
        // each battery listed once.
        Host.idle(8_000)
        assertFalse(scanning(main))
        assertFalse(shown(main, R.id.emty_view))
        assertEquals(2, Host.rows(main).size)
    }

    @Test fun searchFiltersByNameIgnoringCase() {
        Host.ready()
        BatteryStandIn("C0:FF:EE:00:00:03", "Lake-03", -60).inRange()
        BatteryStandIn("C0:FF:EE:00:00:04", "SEA-04", -55).inRange()
        val main = Host.mainWithList()
        val search = main.findViewById<EditText>(R.id.et_search)
        assertFalse(shown(main, R.id.iv_search_delete))
        // sea matches SEA-04 ignoring case, and Lake-03 drops out; the clear icon shows only while
        // the box holds text.
        search.setText("sea")
        Host.idle()
        assertEquals(listOf("SEA-04 -55dB"), Host.rows(main))
        assertTrue(shown(main, R.id.iv_search_delete))
        main.findViewById<View>(R.id.iv_search_delete).performClick()
        Host.idle()
        assertEquals("", search.text.toString())
        assertFalse(shown(main, R.id.iv_search_delete))
        // Clearing the box restores both rows, again strongest first (-55 before -60).
        assertEquals(listOf("SEA-04 -55dB", "Lake-03 -60dB"), Host.rows(main))
    }

    @Test fun connectOpensTheBatteryScreen() {
        Host.ready()
        // A louder battery sits above the target, so the tap has to find the row by name rather
        // than by its place.
        BatteryStandIn("C0:FF:EE:00:00:06", "BATT-06", -40).inRange()
        val battery = BatteryStandIn("C0:FF:EE:00:00:05", "BATT-05", -50).apply { inRange() }
        val main = Host.mainWithList()
        Host.tapRow(main, "BATT-05")
        // A progress dialog covers the connection and closes once the connection has gone through
        // on the next idle.
        assertTrue(dialog())
        Host.idle()
        assertFalse(dialog())
        val notify = BleManager.instance().getGattCharacteristic(Constant.UUID_SERVICE, Constant.UUID_NOTIFY)
        // 0x2902 is the standard client configuration descriptor; its value shows that
        // notifications on UUID_NOTIFY were switched on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
            notify.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).value)
        // peek leaves the intent in place for follow below; its device extra carries the chosen
        // battery's address.
        val entity = shadowOf(main).peekNextStartedActivity().getParcelableExtra<BatteryEntity>("device")!!
        assertEquals(battery.address, entity.mac)
        val device = Host.follow(main, DeviceActivity::class.java)
        assertEquals("BATT-05", device.mTitleBar.tv_title!!.text.toString())
        assertNotNull(battery.gatt)
    }

    @Test fun silentBatteryTimesOutAndFailedLinkToastsConnectFail() {
        Host.ready()
        val battery = BatteryStandIn("C0:FF:EE:00:00:07", "BATT-07", -50).apply { answersConnect = false; inRange() }
        val main = Host.mainWithList()
        Host.tapRow(main, "BATT-07")
        // With answersConnect false the dialog still shows at 14 900 ms. The disconnect_timeout
        // toast comes at 15 000 ms, and no screen is started.
        Host.idle(14_900)
        assertTrue(dialog())
        assertNull(Host.toast())
        Host.idle(100)
        assertEquals(Host.string(R.string.disconnect_timeout), Host.toast())
        assertFalse(dialog())
        assertNull(shadowOf(main).peekNextStartedActivity())

        // A new list screen: its one-second tap guard runs on the wall clock, not Robolectric's.
        val again = Host.mainWithList()
        Host.tapRow(again, "BATT-07")
        assertTrue(dialog())
        // A GATT_FAILURE disconnect during the attempt gives connect_fail on the next idle,
        // without waiting out the timeout.
        shadowOf(battery.device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
        Host.idle()
        assertEquals(Host.string(R.string.connect_fail), Host.toast())
        assertFalse(dialog())
        assertNull(shadowOf(again).peekNextStartedActivity())
    }
}
