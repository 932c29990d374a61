package com.velrivik.bluetoothbattery.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ProgressBar
import android.widget.TextView
import com.velrivik.bluetoothbattery.R
import com.velrivik.tsmart.ble.entity.BatteryInfoEntity

/**
 * Grid cells for the info page: a name, its millivolt text and a bar (max 5000 mV).
 */
class BatteryAdapter(private val context: Context) : BaseAdapter() {
    private var list: List<BatteryInfoEntity> = ArrayList()

    fun setData(data: List<BatteryInfoEntity>) {
        list = data
        notifyDataSetChanged()
    }

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.battery_grid_item, parent, false)
        val item = list[position]
        view.findViewById<TextView>(R.id.battery_name).text = item.name
        view.findViewById<TextView>(R.id.battery_mv).text = item.mv
        view.findViewById<ProgressBar>(R.id.battery_progress).progress = item.progressbar.toInt()
        return view
    }
}
