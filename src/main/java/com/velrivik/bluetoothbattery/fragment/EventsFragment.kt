/*
 * Shows a newest-first list of timestamped battery events, built by watching four LiveData streams
 * on the shared DeviceVm and adding an entry whenever a watched condition switches on or off. Each
 * condition has a boolean latch, so a condition that stays true over many samples yields one
 * entry, not one per sample. Old-protocol battery samples use systemStatus, while new-protocol
 * error and cycle samples use newProtocolStatus. The attributeValue stream only records the latest
 * current, which the cycle observer reads to decide whether low or full charge is reported. Every
 * entry goes through showEvent, which needs the adapter and layout manager that initUi creates.
 */
package com.velrivik.bluetoothbattery.fragment

import android.graphics.Rect
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrivik.base.BaseSharedViewModelFragment
import com.velrivik.base.adapter.BaseRecyclerAdapter
import com.velrivik.base.adapter.BaseRecyclerHolder
import com.velrivik.bluetoothbattery.R
import com.velrivik.bluetoothbattery.entity.EventItem
import com.velrivik.bluetoothbattery.vm.DeviceVm

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Reaches its data only through vm, typed DeviceVm by the base class parameter; initData and
 * initListener add nothing, so all behaviour lives in initUi, initLiveData and showEvent.
 */
class EventsFragment : BaseSharedViewModelFragment<DeviceVm>() {
    // Latched flags so each event is only reported once per state transition
    var systemStatus = booleanArrayOf(false, false, false, false, false, false, false, false, false, false, false, false)
    // The same latches for the new protocol's error and cycle samples, kept apart from the old
    // protocol's slots above
    private val newProtocolStatus = BooleanArray(11)
    /**
     * Latest current from attributeValue, starting at 0. The cycle checks use strict < 0 and > 0,
     * so a charge-level crossing seen before any attribute sample arrives sets its latch with no
     * entry.
     */
    private var current = 0
    /**
     * Created in initUi and used by showEvent; as a lateinit it throws
     * UninitializedPropertyAccessException if an event is shown before initUi has run.
     */
    private lateinit var eventListAdapter: BaseRecyclerAdapter<EventItem>
    /**
     * Kept as a field so showEvent can ask which row is first visible.
     */
    lateinit var linearLayoutManager: LinearLayoutManager

    override fun getLayoutId(): Int = R.layout.device_fragment_event

    override fun initUi() {
        // Each row shows the item's event text and time; getItem is nullable, so the safe calls
        // pass null to setText rather than throw.
        eventListAdapter = object : BaseRecyclerAdapter<EventItem>(mActivity!!.applicationContext, R.layout.event_list_layout) {
            override fun convert(holder: BaseRecyclerHolder, position: Int) {
                holder.getView<TextView>(R.id.event_detail)?.text = getItem(position)?.event
                holder.getView<TextView>(R.id.event_time)?.text = getItem(position)?.time
            }
        }
        // This same instance goes to the RecyclerView, so that showEvent's position checks and
        // scrolls act on the visible list.
        linearLayoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.event_list).apply {
            layoutManager = linearLayoutManager
            adapter = eventListAdapter
            // Gives every row dp10 on both sides and dp12 below, and only adapter position 0 also
            // gets dp27 above, so the gap before the first row is larger than the gaps between
            // rows.
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.left = resources.getDimensionPixelOffset(R.dimen.dp10)
                    outRect.right = resources.getDimensionPixelOffset(R.dimen.dp10)
                    // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a view
                    // that is being removed, so such a view gets the spacing of a non-first row.
                    if (parent.getChildAdapterPosition(view) == 0) {
                        outRect.top = resources.getDimensionPixelOffset(R.dimen.dp27)
                        outRect.bottom = resources.getDimensionPixelOffset(R.dimen.dp12)
                    } else {
                        outRect.bottom = resources.getDimensionPixelOffset(R.dimen.dp12)
                    }
                }
            })
        }
    }

    override fun initData() {

    }

    override fun initListener() {
    }

    override fun initLiveData() {
        // Turns each old-protocol battery sample into edge-triggered entries, using systemStatus
        // slots 8 and 9 for charge level, slot 10 for the afeStatus bit and slots 0..7 for the
        // status bits.
        vm.batteryValue.observe(this){
            // Formatted once per sample, so all entries raised by one sample share the same
            // timestamp.
            val time = SimpleDateFormat(getString(R.string.date)).format(Date())
            // The latch is set on the first sample below 10 even when no entry is shown. For
            // example, SOC 5 with current 0 sets slot 8 silently, and a following SOC 4 with
            // current -2 also shows nothing, because the latch is already true.
            if (it.getmSoc()<10) {
                if (!systemStatus[8]){
                    systemStatus[8] = true
                    if (it.getmCurrent()<0){
                        showEvent(
                            EventItem(
                                time,
                                getString(R.string.event_low_power)
                            )
                        )
                    }
                }
            }else{
                // Rearms silently: leaving the low range adds no entry, and the next drop below 10
                // can report again.
                systemStatus[8] = false
            }

            // Strictly above 90, so a reading of exactly 90 counts as not full and clears slot 9.
            if (it.getmSoc()>90){
                if (!systemStatus[9]){
                    systemStatus[9] = true
                    if (it.getmCurrent()>0){
                        showEvent(
                            EventItem(
                                time,
                                getString(R.string.event_completed)
                            )
                        )
                    }
                }
            }else{
                systemStatus[9] = false
            }

            // Infix and binds tighter than ==, so this reads as (afeStatus and 0x20) == 0x20.
            // Unlike the charge-level checks, both the rising and the falling edge of this bit add
            // an entry.
            if (it.afeStatus and 0x20 == 0x20) {
                if (!systemStatus[10]){
                    systemStatus[10] = true
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.energy_short)
                        )
                    )
                }
            }else{
                if (systemStatus[10]){
                    systemStatus[10] = false
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.energy_short_to_normal)
                        )
                    )
                }
            }

            // Only the low eight bits of getmStatus are read, bit i latched in systemStatus[i].
            // For example, getmStatus 0x05 on a fresh fragment sets bits 0 and 2, which adds the
            // charging and low-temperature-charging entries, and later samples with 0x05 add
            // nothing.
            for (i in 0..7){
                // 1 shl i builds the mask for bit i; for i = 3 this is 0x08.
                if (it.getmStatus() and (1 shl i) == (1 shl i)){
                    // Rising edge: each of the eight bits has its own message.
                    when(i){
                        0->{
                            if (!systemStatus[i]){
                                systemStatus[i] = true
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_charging)
                                ))
                            }
                        }
                        1->{
                            if (!systemStatus[i]){
                                systemStatus[i] = true
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_discharging)
                                ))
                            }
                        }
                        2->{
                            if (!systemStatus[i]){
                                systemStatus[i] = true
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_low_temp_charging)
                                ))
                            }
                        }
                        3->{
                            if (!systemStatus[i]){
                                systemStatus[i] = true
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_low_temp_discharging)
                                ))
                            }
                        }
                        4->{
                            if (!systemStatus[i]){
                                systemStatus[i] = true
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_oven_current_discharging)
                                ))
                            }
                        }
                        5->{
                            if (!systemStatus[i]){
                                systemStatus[i] = true
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_oven_current_charging)
                                ))
                            }
                        }
                        6->{
                            if (!systemStatus[i]){
                                systemStatus[i] = true
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_low_voltage)
                                ))
                            }
                        }
                        7->{
                            if (!systemStatus[i]){
                                systemStatus[i] = true
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_high_voltage)
                                ))
                            }
                        }
                    }
                }else{
                    // Falling edge: bits 0..3 all report event_temp_normal, bits 4 and 5
                    // event_current_normal, and bits 6 and 7 event_temp_voltage, so the text alone
                    // does not show which bit cleared.
                    when(i){
                        0->{
                            if (systemStatus[i]){
                                systemStatus[i] = false
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_temp_normal)
                                ))
                            }
                        }
                        1->{
                            if (systemStatus[i]){
                                systemStatus[i] = false
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_temp_normal)
                                ))
                            }
                        }
                        2->{
                            if (systemStatus[i]){
                                systemStatus[i] = false
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_temp_normal)
                                ))
                            }
                        }
                        3->{
                            if (systemStatus[i]){
                                systemStatus[i] = false
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_temp_normal)
                                ))
                            }
                        }
                        4->{
                            if (systemStatus[i]){
                                systemStatus[i] = false
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_current_normal)
                                ))
                            }
                        }
                        5->{
                            if (systemStatus[i]){
                                systemStatus[i] = false
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_current_normal)
                                ))
                            }
                        }
                        6->{
                            if (systemStatus[i]){
                                systemStatus[i] = false
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_temp_voltage)
                                ))
                            }
                        }
                        7->{
                            if (systemStatus[i]){
                                systemStatus[i] = false
                                showEvent(EventItem(
                                    time,
                                    getString(R.string.event_temp_voltage)
                                ))
                            }
                        }
                    }
                }
            }
        }

        // Maps the state1/state2 error bits onto slots 0..8 of newProtocolStatus with the same
        // set/clear latching.
        // Several messages reuse the texts above, so the message alone does not show which bit
        // changed.
        vm.errorStateValue.observe(this){
            // One formatter and timestamp per error sample, shared by every entry it raises.
            val time = SimpleDateFormat(getString(R.string.date)).format(Date())
            // Either of the two low state1 bits holds slot 0 on, and it clears only when both are
            // off. For example, 0x01 then 0x02 then 0x00 gives one set entry and one clear entry,
            // because the latch stays true across the switch.
            if (it.state1 and 0x01 == 0x01 || it.state1 and 0x02 == 0x02) {
                if (!newProtocolStatus[0]) {
                    newProtocolStatus[0] = true
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_oven_current_charging)
                        )
                    )
                }
            } else {
                if (newProtocolStatus[0]) {
                    newProtocolStatus[0] = false
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_current_normal)
                        )
                    )
                }
            }

            // The same two-bit rule as slot 0, using state1 bits 0x04 and 0x08 for slot 1.
            if (it.state1 and 0x04 == 0x04 || it.state1 and 0x08 == 0x08) {
                if (!newProtocolStatus[1]) {
                    newProtocolStatus[1] = true
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_oven_current_discharging)
                        )
                    )
                }
            } else {
                if (newProtocolStatus[1]) {
                    newProtocolStatus[1] = false
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_current_normal)
                        )
                    )
                }
            }

            // From here on, each check tests a single bit and owns its own slot, so one bit change
            // gives exactly one entry.
            if (it.state1 and 0x10 == 0x10) {
                if (!newProtocolStatus[2]) {
                    newProtocolStatus[2] = true
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_charging)
                        )
                    )
                }
            } else {
                if (newProtocolStatus[2]) {
                    newProtocolStatus[2] = false
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_temp_normal)
                        )
                    )
                }
            }

            if (it.state1 and 0x20 == 0x20) {
                if (!newProtocolStatus[3]) {
                    newProtocolStatus[3] = true
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_low_temp_charging)
                        )
                    )
                }
            } else {
                if (newProtocolStatus[3]) {
                    newProtocolStatus[3] = false
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_temp_normal)
                        )
                    )
                }
            }

            if (it.state1 and 0x40 == 0x40) {
                if (!newProtocolStatus[4]) {
                    newProtocolStatus[4] = true
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_discharging)
                        )
                    )
                }
            } else {
                if (newProtocolStatus[4]) {
                    newProtocolStatus[4] = false
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_temp_normal)
                        )
                    )
                }
            }

            if (it.state1 and 0x80 == 0x80) {
                if (!newProtocolStatus[5]) {
                    newProtocolStatus[5] = true
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_low_temp_discharging)
                        )
                    )
                }
            } else {
                if (newProtocolStatus[5]) {
                    newProtocolStatus[5] = false
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_temp_normal)
                        )
                    )
                }
            }

            // The following checks read state2 rather than state1 and fill slots 6..8.
            if (it.state2 and 0x02 == 0x02) {
                if (!newProtocolStatus[6]) {
                    newProtocolStatus[6] = true
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_high_voltage)
                        )
                    )
                }
            } else {
                if (newProtocolStatus[6]) {
                    newProtocolStatus[6] = false
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_temp_voltage)
                        )
                    )
                }
            }

            if (it.state2 and 0x04 == 0x04) {
                if (!newProtocolStatus[7]) {
                    newProtocolStatus[7] = true
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_low_voltage)
                        )
                    )
                }
            } else {
                if (newProtocolStatus[7]) {
                    newProtocolStatus[7] = false
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.event_temp_voltage)
                        )
                    )
                }
            }

            if (it.state2 and 0x08 == 0x08) {
                if (!newProtocolStatus[8]) {
                    newProtocolStatus[8] = true
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.energy_short)
                        )
                    )
                }
            } else {
                if (newProtocolStatus[8]) {
                    newProtocolStatus[8] = false
                    showEvent(
                        EventItem(
                            time,
                            getString(R.string.energy_short_to_normal)
                        )
                    )
                }
            }
        }

        // Takes the charge level from the cycle sample but the current sign from the field written
        // by attributeValue. Whether low or full charge is reported therefore depends on which
        // attribute sample arrived most recently before this one.
        vm.cycleVaule.observe(this){
            val time = SimpleDateFormat(getString(R.string.date)).format(Date())
            // Strictly below 10. Slot 9 is set even when current is not negative, so the entry is
            // missed until the charge level rises to 10 or more and falls again.
            if (it.soc<10) {
                if (!newProtocolStatus[9]){
                    newProtocolStatus[9] = true
                    if (current<0){
                        showEvent(
                            EventItem(
                                time,
                                getString(R.string.event_low_power)
                            )
                        )
                    }
                }
            }else{
                // Silent rearm, matching the old-protocol slot 8 handling.
                newProtocolStatus[9] = false
            }

            // Strictly above 90 with positive current, latched in slot 10; a reading of exactly 90
            // clears the latch.
            if (it.soc>90){
                if (!newProtocolStatus[10]){
                    newProtocolStatus[10] = true
                    if (current>0){
                        showEvent(
                            EventItem(
                                time,
                                getString(R.string.event_completed)
                            )
                        )
                    }
                }
            }else{
                // Silent rearm for the full-charge latch.
                newProtocolStatus[10] = false
            }
        }

        // Raises no event; it only supplies the current that the cycle observer compares against
        // zero.
        vm.attributeValue.observe(this){
            current = it.current
        }
    }

    /**
     * Inserts at adapter position 0, so the list runs newest first and older entries move down by
     * one.
     */
    private fun showEvent(entity: EventItem){
        eventListAdapter.addData(0,entity)
        // Scrolls only when the first visible row is position 0, so the new entry shows when the
        // user is at the top. A user who has scrolled down to older entries keeps their place.
        if (linearLayoutManager.findFirstVisibleItemPosition() == 0){
            linearLayoutManager.scrollToPosition(0)
        }
    }
}
