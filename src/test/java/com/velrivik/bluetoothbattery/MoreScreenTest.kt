/*
 * Covers the screens behind the battery screen's more icon: name and versions, the code-guarded
 * rename and Info rows, the cell grid and fault lights for both protocols, and the firmware
 * update. Each screen is reached as a user would reach it, through a connection, the more icon and
 * a code typed into a dialog. Battery frames come from BatteryStandIn, and update tests write
 * files into the app's update folder and wait in real time.
 */
package com.velrivik.bluetoothbattery

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.velrivik.base.views.UpdatingProgress
import com.velrivik.battery.BatteryStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MoreScreenTest {
    @After fun tearDown() = Host.tearDown()

    /**
     * Same order as the list that levels returns, so each expected list reads HV, LV, OCC, OCD,
     * LTD, LTC, HTD, HTC.
     */
    private val lights = intArrayOf(R.id.HV, R.id.LV, R.id.OCC, R.id.OCD, R.id.LTD, R.id.LTC, R.id.HTD, R.id.HTC)

    /**
     * Host.ready comes first and newProtocol is set before inRange, so the battery has its
     * protocol before any scan finds it.
     */
    private fun battery(address: String, name: String, newProtocol: Boolean = true) =
        BatteryStandIn(address, name, -50).also { Host.ready(); it.newProtocol = newProtocol; it.inRange() }

    /** The "more" icon of the battery screen, as a user taps it. */
    private fun more(device: DeviceActivity): MoreActivity {
        device.mTitleBar.tv_right2!!.performClick()
        return Host.follow(device, MoreActivity::class.java)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Types into the open dialog and confirms it. */
    private fun enter(input: String) = ShadowDialog.getLatestDialog().run {
        findViewById<EditText>(R.id.dialog_input).setText(input)
        findViewById<View>(R.id.dialog_confirm).performClick()
        Host.idle()
    }

    private fun row(more: MoreActivity, id: Int, code: String) {
        more.findViewById<View>(id).performClick()
        enter(code)
    }

    /** The Info page, through the more screen and its service code. */
    private fun openInfo(device: DeviceActivity): InfoActivity {
        val more = more(device)
        row(more, R.id.more_layout, "7852")
        return Host.follow(more, InfoActivity::class.java)
    }

    /**
     * In every expectation below, level 1 marks a lit light and 0 an unlit one.
     */
    private fun levels(info: InfoActivity) = lights.map { info.findViewById<ImageView>(it).drawable.level }

    /** The cells of the grid, from its adapter (a short screen shows only the first rows). */
    private fun grid(info: InfoActivity) = info.findViewById<GridView>(R.id.gv_batter).let { gv ->
        (0 until gv.adapter.count).joinToString(" ") { i -> gv.adapter.getView(i, null, gv).let { v ->
            "${text(v, R.id.battery_name)} ${text(v, R.id.battery_mv)}" } }
    }

    /** Waits for UpdateVm's timer thread. */
    private fun until(done: () -> Boolean) {
        var n = 0
        // Real sleeps let the timer thread move on, and Host.idle then runs what it posted; 250
        // rounds of 20 ms allow about five seconds.
        while (!done() && n++ < 250) { Thread.sleep(20); Host.idle() }
        assertTrue("timed out", done())
    }

    @Test fun moreScreenShowsNameAndVersions() {
        // softVersion 0, 2, 1, 5 is expected to show as V2.1.5, beside the app's own 1.0.1.
        val b = battery("C0:FF:EE:00:12:01", "BATT-12").apply { softVersion = byteArrayOf(0, 2, 1, 5) }
        val more = more(Host.connect(b).also { Host.idle() })
        assertEquals("BATT-12", text(more, R.id.text_name))
        assertEquals("1.0.1", text(more, R.id.text_version))
        assertEquals("V2.1.5", text(more, R.id.text_device_version))
        assertEquals(View.VISIBLE, more.findViewById<View>(R.id.device_version_layout).visibility)
    }

    @Test fun oldBatteryHasNoFirmwareRowNorUpdate() {
        val b = battery("C0:FF:EE:00:12:02", "OLD-12", newProtocol = false)
        val device = Host.connect(b).also { Host.idle() }
        b.sendOld(13200, 0, 50000, 3, 80, 2981, 0, cells = intArrayOf(3300, 3300, 3300, 3300))
        Host.idle()
        val more = more(device)
        assertEquals("OLD-12", text(more, R.id.text_name))
        assertEquals("1.0.1", text(more, R.id.text_version))
        assertEquals(View.GONE, more.findViewById<View>(R.id.device_version_layout).visibility)
        val before = ShadowDialog.getLatestDialog()
        // Long press is the update entry. For this battery it opens no dialog, so the latest
        // dialog is still the one seen before.
        more.findViewById<View>(R.id.bottom_view).performLongClick()
        Host.idle()
        assertSame(before, ShadowDialog.getLatestDialog())
    }

    @Test fun renameChecksTheNameAndWritesIt() {
        val b = battery("C0:FF:EE:00:13:01", "BATT-13")
        // Connecting through the list keeps MainActivity open, so the last step can check that its
        // row shows the new name.
        val main = Host.mainWithList()
        Host.tapRow(main, b.name)
        Host.idle()
        val device = Host.follow(main, DeviceActivity::class.java)
        val more = more(device)
        // Code 5678 on the name row opens the rename prompt, filled with the current name.
        row(more, R.id.name_layout, "5678")
        assertEquals("BATT-13", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialog_input).text.toString())
        // An empty name, 19 characters and a name with a space each get their own toast, and the
        // null renamedTo shows nothing was written.
        for ((name, tip) in listOf("" to R.string.name_empty_tip, "A".repeat(19) to R.string.name_content,
                "ab c" to R.string.input_character_illegal)) {
            enter(name)
            assertEquals(name, Host.string(tip), Host.toast())
        }
        assertNull(b.renamedTo)
        val dialog = ShadowDialog.getLatestDialog()
        enter("NEW_NAME-123456789")
        // 18 characters pass. The write is the name's bytes followed by one length byte, 18, as
        // UUID_RENAME expects.
        assertArrayEquals("NEW_NAME-123456789".toByteArray() + 18, b.renamedTo)
        assertTrue(!dialog.isShowing)
        assertEquals("NEW_NAME-123456789", text(more, R.id.text_name))
        assertEquals("NEW_NAME-123456789", device.mTitleBar.tv_title!!.text.toString())
        Host.idle(50)
        assertTrue(Host.rows(main).toString(), Host.rows(main).any { "NEW_NAME-123456789" in it })
    }

    @Test fun infoPageNewProtocol() {
        val b = battery("C0:FF:EE:00:14:01", "BATT-14")
        val device = Host.connect(b).also { Host.idle() }
        // 10 cells and 2 sensors: eight voltages come in CELLVOL and cells 9 and 10 in
        // CELLVOLOTHER, giving Cell 1 to Cell 10 at 3301 to 3310 mV.
        b.sendNumber(10, 2)
        b.sendCellVol(3301, 3302, 3303, 3304, 3305, 3306, 3307, 3308)
        b.sendCellVolOther(3309, 3310)
        // state1 0x41 is 0x01 over-current charge plus 0x40 high-temperature discharge, and state2
        // 0x02 is high voltage, so HV, OCC and HTD light.
        b.sendErrState(0x41, 0x02)
        Host.idle()
        val info = openInfo(device)
        val cells = grid(info)
        for (i in 1..10) assertTrue(cells, "${Host.string(R.string.cell)} $i ${3300 + i}mV" in cells)
        assertEquals(listOf(1, 0, 1, 0, 0, 0, 1, 0), levels(info))
        b.sendCellVol(3401, 3402)
        // 0x90 is 0x80 low-temperature discharge plus 0x10 high-temperature charge, and state2
        // 0x04 is low voltage, so LV, LTD and HTC light.
        b.sendErrState(0x90, 0x04)
        Host.idle()
        val live = grid(info)
        // A CELLVOL frame with two values updates cells 1 and 2 and drops 3303, while cell 10
        // keeps its 3310 from CELLVOLOTHER.
        assertTrue(live, "3401mV" in live && "3402mV" in live && "3310mV" in live && "3303mV" !in live)
        assertEquals(listOf(0, 1, 0, 0, 1, 0, 0, 1), levels(info))
    }

    @Test fun infoPageOldProtocol() {
        val b = battery("C0:FF:EE:00:14:02", "OLD-14", newProtocol = false)
        val device = Host.connect(b).also { Host.idle() }
        // Old frames carry cells and faults together; 0x81 is expected to light HV and HTC.
        b.sendOld(13200, 0, 50000, 3, 80, 2981, 0x81, cells = intArrayOf(3301, 3302, 3303, 3304))
        Host.idle()
        val info = openInfo(device)
        val cells = grid(info)
        for (i in 1..4) assertTrue(cells, "${Host.string(R.string.cell)} $i ${3300 + i}mV" in cells)
        assertEquals(listOf(1, 0, 0, 0, 0, 0, 0, 1), levels(info))
        b.sendOld(13200, 0, 50000, 3, 80, 2981, 0x24, cells = intArrayOf(3401, 3402, 3403))
        Host.idle()
        val live = grid(info)
        // A frame with three cells shrinks the grid, so Cell 4 disappears; 0x24 lights OCC and
        // LTC.
        assertTrue(live, "3403mV" in live && "3301mV" !in live && "${Host.string(R.string.cell)} 4" !in live)
        assertEquals(listOf(0, 0, 1, 0, 0, 1, 0, 0), levels(info))
    }

    @Test fun wrongOrEmptyCodeOpensNothing() {
        val more = more(Host.connect(battery("C0:FF:EE:00:15:01", "BATT-15")))
        row(more, R.id.more_layout, "1234")
        assertEquals(Host.string(R.string.pw_error_tip), Host.toast())
        // Codes belong to their rows: 7852, which opens Info, is refused on the name row.
        row(more, R.id.name_layout, "7852")
        assertEquals(Host.string(R.string.pw_error_tip), Host.toast())
        row(more, R.id.more_layout, "")
        assertEquals(Host.string(R.string.pw_empty_tip), Host.toast())
        assertNull(shadowOf(more).nextStartedActivity)
        assertEquals(Host.string(R.string.login_title),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_title).text.toString())
    }

    /**
     * This is the folder Constant.UPDATE_FILE_PARENT names, under getExternalFilesDir(null).
     */
    private val updateDir get() = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "update")

    /** Long press on the bottom area, code 6666, and the file offered; returns the offer's text. */
    private fun offer(more: MoreActivity): String {
        more.findViewById<View>(R.id.bottom_view).performLongClick()
        enter("6666")
        return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_content).text.toString()
    }

    private fun startUpdate(b: BatteryStandIn, fw: ByteArray, before: () -> Unit = {}): UpdatingActivity {
        val device = Host.connect(b).also { Host.idle() }
        // The folder is emptied, so this single file is the one offered.
        updateDir.apply { deleteRecursively(); mkdirs() }.resolve("升级包1.bin").writeBytes(fw)
        // State 4 is sent before the offer; in the update cases below, state 4 starts an update
        // even with SOC 20 and a current flowing.
        b.sendBatteryState(4, 16, 1320, 0, 0, 0)
        Host.idle()
        val more = more(device)
        offer(more)
        enter("")
        before()
        return Host.follow(more, UpdatingActivity::class.java)
    }

    @Test fun updateOffersTheNewestFileAndChecksTheBattery() {
        val b = battery("C0:FF:EE:00:16:01", "BATT-16")
        val device = Host.connect(b).also { Host.idle() }
        updateDir.deleteRecursively()
        more(device).run { findViewById<View>(R.id.bottom_view).performLongClick(); enter("6666") }
        // With no update folder, the long press and 6666 end in this toast and no offer.
        assertEquals("无升级文件", Host.toast())
        for (f in listOf("升级包1.bin", "升级包2.bin", "升级包9.txt")) File(updateDir, f).writeBytes(ByteArray(40))
        // SOC 30 is refused, so SOC must exceed 30. SOC 80 while charging at 101 mA is refused
        // too, and state 4 starts the update despite SOC 20 and -500 mA.
        for ((soc, state, current, tip) in listOf(Case(30, 2, 0, "请确保SOC > 30%"), Case(80, 1, 101, "请断开电池负载或充电器"),
                Case(20, 4, -500, null))) {
            b.sendCycle(soc, 50000, 3)
            b.sendBatteryState(state, 16, 1320, current, 0, 0)
            Host.idle()
            val more = more(device)
            assertTrue("升级包2.bin" in offer(more))
            enter("")
            // This intent is null when a check refused the update; the toast then says why.
            val started = shadowOf(more).nextStartedActivity
            if (tip != null) {
                assertEquals(tip, Host.toast())
                assertNull(started)
            } else {
                assertEquals(UpdatingActivity::class.java.name, started.component!!.className)
                assertEquals("升级包2.bin", started.getStringExtra("softname"))
            }
        }
    }

    private data class Case(val soc: Int, val state: Int, val current: Int, val tip: String?)

    @Test fun updateSendsTheFirmware() {
        /**
         * updateChunkSize 16 with a 40-byte file spreads the transfer over more than one chunk.
         */
        val b = battery("C0:FF:EE:00:16:02", "BATT-16B").apply { updateChunkSize = 16 }
        val fw = ByteArray(40) { (it * 7 + 1).toByte() }
        val upd = startUpdate(b, fw)
        until { upd.isFinishing }
        assertArrayEquals(fw, b.firmware)
        /**
         * The battery received every byte in order and reported result 0. The progress bar reads
         * 100, and the success toast shows.
         */
        assertEquals(0, b.updateResult)
        assertEquals(100, upd.findViewById<UpdatingProgress>(R.id.updatingProgress).value)
        assertEquals("升级成功", Host.toast())
    }

    @Test fun lostLinkFailsTheUpdate() {
        val b = battery("C0:FF:EE:00:16:03", "BATT-16C").apply { updateChunkSize = 16 }
        val main = Handler(Looper.getMainLooper())
        // n caps the polling at 2000 rounds of 1 ms, so a transfer that never starts still ends
        // the watch.
        var n = 0
        // Runs between the battery's answers; the battery goes once the first chunk arrived.
        val watch = object : Runnable {
            override fun run() = if (b.firmware.isEmpty() && n++ < 2000) { Thread.sleep(1); main.post(this); Unit }
                else { b.newProtocol = false; b.answersConnect = false; b.drop() }
        }
        // The watch is queued before the update screen is built, so it is already on the main
        // looper when the transfer begins.
        val upd = startUpdate(b, ByteArray(40) { it.toByte() }) { main.post(watch) }
        Host.idle()
        // Exactly one 16-byte chunk arrived before the link dropped.
        assertEquals(16, b.firmware.size)
        assertTrue(ShadowToast.showedToast("蓝牙已断开，升级失败"))
        assertTrue(upd.isFinishing)
        // No result reached the battery, yet the screen closes after the disconnect toast.
        assertNull(b.updateResult)
    }
}
