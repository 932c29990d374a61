/*
 * Robolectric tests of rules spread over the app: which cell rows an old-protocol message or a
 * BatteryEntity yields, how the update view model answers file and chunk requests, which names the
 * rename dialog accepts, which position a list click reports after an insert, and how error bits
 * become event-log entries. BleManager is initialised before each test and Host.tearDown runs
 * after it.
 */
package com.velrivik.bluetoothbattery

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrivik.base.adapter.BaseRecyclerAdapter
import com.velrivik.base.adapter.BaseRecyclerHolder
import com.velrivik.base.adapter.RecyclerItemClick
import com.velrivik.base.views.CommonCenterDialog
import com.velrivik.battery.BatteryStandIn
import com.velrivik.bluetoothbattery.Constant.CustomerNum
import com.velrivik.bluetoothbattery.entity.EventItem
import com.velrivik.bluetoothbattery.fragment.EventsFragment
import com.velrivik.bluetoothbattery.util.DeviceUtil
import com.velrivik.bluetoothbattery.vm.UpdateVm
import com.velrivik.lib.ble.BleManager
import com.velrivik.lib.ble.entity.BleData
import com.velrivik.tsmart.ble.Util.SmartPowerUtil
import com.velrivik.tsmart.ble.entity.BatteryEntity
import com.velrivik.tsmart.ble.entity.BatteryNum
import com.velrivik.tsmart.ble.entity.TSmartBleData
import com.velrivik.tsmart.ble.entity.Voltages
import com.velrivik.tsmart.ble.entity.VoltagesOther
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest
import java.util.Timer

@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    @Before fun setUp() = BleManager.instance().init(RuntimeEnvironment.getApplication()) // Host.tearDown releases it
    @After fun tearDown() = Host.tearDown()

    /** An old-protocol message of [len] chars with the cells (mV) from char 44, low byte first. */
    private fun msg(len: Int, vararg mV: Int) =
            ("0".repeat(44) + mV.joinToString("") { "%02X%02X".format(it and 0xFF, it shr 8) }).padEnd(len, '0')

    @Test fun cellRowsFollowFrameLengthAndCellCount() {
        fun rows(s: String) = DeviceUtil.getBatteryInfo(s).map { "${it.name}=${it.mv}" }
        // A 66-char message holds four cells: 44 leading chars plus 4 × 4 hex chars make 60,
        // padded to 66; 3300 (0x0CE4) is written low byte first as E40C.
        assertEquals(listOf("Cell 1=3300mV", "Cell 2=3301mV", "Cell 3=3302mV", "Cell 4=3303mV"), rows(msg(66, 3300, 3301, 3302, 3303)))
        // At 88 chars eight cells are read; cells reading 0 get no row while the others keep their
        // own numbers.
        assertEquals(listOf("Cell 1=3300mV", "Cell 3=3302mV", "Cell 8=3307mV"), rows(msg(88, 3300, 0, 3302, 0, 0, 0, 0, 3307)))
        assertEquals((1..16).map { "Cell $it=${3299 + it}mV" }, rows(msg(108, *IntArray(16) { 3300 + it })))
        // A 100-char message yields no rows even though it carries 14 non-zero cells.
        assertTrue(rows(msg(100, *IntArray(14) { 3300 })).isEmpty())

        // From an entity, voltages supplies cells 1-8 and voltagesOther cells 9-16, with
        // batteryNum.cellNum deciding how many cells are considered.
        val entity = BatteryEntity("B", null, 0, null).apply {
            voltages = Voltages().apply { voltage1 = 3300f; voltage3 = 3302f; voltage8 = 3307f }
            voltagesOther = VoltagesOther().apply { voltage1 = 3308f; voltage4 = 3311f }
            batteryNum = BatteryNum().apply { cellNum = 8 }
        }
        fun names() = DeviceUtil.getBatteryInfo(entity).map { it.name.removePrefix("Cell ") }
        assertEquals(listOf("1", "3", "8"), names())
        entity.batteryNum.cellNum = 12
        // With cellNum 12, voltagesOther's voltage1 and voltage4 appear as cells 9 and 12; zero
        // fields are still skipped.
        assertEquals(listOf("1", "3", "8", "9", "12"), names())
    }

    @Test fun updateSendsSizeMd5AndChunksWithTheRemainderLast() {
        Host.ready()
        SmartPowerUtil.setIsCustomDevice(true)
        val battery = BatteryStandIn("C0:FF:EE:00:00:31", "BATT-31", -50).apply { newProtocol = false; inRange() }
        BleManager.instance().connect(false, battery.address, 15)
        Host.idle()
        // 250 bytes in 100-byte chunks make two full chunks and a 50-byte third.
        val firmware = ByteArray(250) { (it * 7).toByte() }
        File(App.context.getExternalFilesDir(null), "update").apply { mkdirs() }.resolve("升级包1.bin").writeBytes(firmware)
        val vm = UpdateVm().apply { sendTimer = Timer(); initListener("升级包1.bin") }
        // Feeds the view model a frame as if the battery had sent it: the given command, needAck
        // off, payload 0 then n.
        fun ask(cmd: Int, n: Int) = vm.onBleReceive(BleData().apply {
            data = TSmartBleData(byteArrayOf(0, n.toByte())).apply { this.cmd = cmd.toByte(); needAck = false }.packedCmd()
        })
        // The chunks answered below are 100 bytes long, matching the 100 in this 0xE0 request;
        // chunk 2 is requested twice.
        ask(0xE0, 100)
        listOf(1, 2, 2, 3).forEach { ask(0xE1, it) }
        // Every frame the battery received must unpack cleanly and be a response carrying the
        // command it answers.
        val sent = battery.writtenFrames.map { f -> TSmartBleData().also { assertTrue(it.unpackedCmd(f)) } }
        assertTrue(sent.all { it.isResponse })
        assertEquals(listOf(0xE0, 0xE1, 0xE1, 0xE1, 0xE1).map { it.toByte() }, sent.map { it.cmd })
        // The 0xE0 reply is four zero version bytes, the MD5 of the file, then its size 250 as a
        // big-endian u32 (00 00 00 FA), 24 bytes in all.
        assertArrayEquals(ByteArray(4) + MessageDigest.getInstance("MD5").digest(firmware) + byteArrayOf(0, 0, 0, 250.toByte()),
                sent[0].playload)
        // Chunk n carries the two request bytes, then file bytes from (n - 1) × 100; a repeated
        // request gets the same bytes again, and chunk 3 holds only the last 50.
        val chunk = { n: Int, from: Int, to: Int -> byteArrayOf(0, n.toByte()) + firmware.copyOfRange(from, to) }
        listOf(chunk(1, 0, 100), chunk(2, 100, 200), chunk(2, 100, 200), chunk(3, 200, 250))
                .forEachIndexed { i, c -> assertArrayEquals(c, sent[i + 1].playload) }
        Host.idle()
        assertEquals(100, vm.progressValue.value)
    }

    @Test fun nameDialogRefusesBadCharactersAndConfirmsAGoodName() {
        val activity = Host.open(Activity::class.java)
        val errors = mutableListOf<Int>()
        val confirmed = mutableListOf<String>()
        var cancelled = false
        val dialog = CommonCenterDialog.Builder(activity).setContent("BATT", "tip").setSpecialCharacters("_-")
                .setOnErrorInputListener { errors += it }.setOnConfirmClickListener { confirmed += it }
                .setOnCancleClickListener { cancelled = true }.build().apply { show() }
        fun confirm(text: String) {
            dialog.findViewById<EditText>(R.id.dialog_input).setText(text)
            dialog.findViewById<android.view.View>(R.id.dialog_confirm).performClick()
        }
        listOf("bad name", "Bätt", "Batt_01-a").forEach { confirm(it) }
        // A name with a space reports error 1 and one with a non-ASCII letter error 2; only the
        // third, made of ASCII letters, digits and the allowed _ and -, reaches the confirm
        // listener.
        assertEquals(listOf(1, 2), errors)
        assertEquals(listOf("Batt_01-a"), confirmed)
        dialog.findViewById<android.view.View>(R.id.dialog_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(cancelled)
    }

    @Test fun rowInsertedAboveShiftsTheClickedPosition() {
        val activity = Host.open(Activity::class.java)
        val clicked = mutableListOf<Int>()
        val adapter = object : BaseRecyclerAdapter<String>(activity, R.layout.event_list_layout) {
            override fun convert(holder: BaseRecyclerHolder, position: Int) {
                holder.getView<TextView>(R.id.event_detail)?.text = getItem(position)
            }
        }
        adapter.clickViewIds = arrayListOf(R.id.event_detail)
        adapter.clickListener = object : RecyclerItemClick<String> {
            override fun onItemClick(adapter: BaseRecyclerAdapter<String>, view: View, position: Int) { clicked += position }
        }
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(list)
        listOf("a", "b").forEach { adapter.addData(it) }
        Host.idle(100)
        // Inserting at 0 moves b from position 1 to 2; the click must report the current position
        // 2, not 1.
        adapter.addData(0, "new")
        Host.idle(100)
        (0 until list.childCount).map { list.getChildAt(it) }.first { "b" in Host.texts(it) }
                .findViewById<View>(R.id.event_detail).performClick()
        assertEquals(listOf(2), clicked)
    }

    @Test fun errorBitLogsItsSetAndClearEdgesOnce() {
        Host.ready()
        val battery = BatteryStandIn("C0:FF:EE:00:00:32", "BATT-32", -50).apply { inRange() }
        val device = Host.connect(battery)
        Host.idle()
        battery.sendBatteryState(0, CustomerNum.CUSTOMER, 1320, 0, 0, 0)
        Host.idle()
        // Five ERRSTATE frames log two entries: the first 0x01 logs over-current charging, the
        // repeated 0x01 and the 0x02 add nothing, the first 0x00 logs the return to normal and the
        // second adds nothing; the list is newest first.
        listOf(0x01, 0x01, 0x02, 0x00, 0x00).forEach { battery.sendErrState(it, 0); Host.idle() }
        val fragment = device.supportFragmentManager.fragments.filterIsInstance<EventsFragment>().single()
        @Suppress("UNCHECKED_CAST")
        val adapter = fragment.requireView().findViewById<RecyclerView>(R.id.event_list).adapter as BaseRecyclerAdapter<EventItem>
        assertEquals(listOf(Host.string(R.string.event_current_normal), Host.string(R.string.event_oven_current_charging)),
                adapter.items.map { it.event })
    }
}
