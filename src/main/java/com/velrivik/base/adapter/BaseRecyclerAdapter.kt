/*
 * A single-layout RecyclerView adapter base. Each row inflates the same layout. On bind, the
 * chosen child views store the row position in their tag and get this adapter as their click or
 * long-click listener. The subclass's convert then fills the row. Click callbacks read the tag
 * back and pass the adapter, view and position to clickListener. The mutators send matching
 * RecyclerView notifications, and inserts and removals also rebind the shifted rows so their
 * stored tags stay correct.
 */
package com.velrivik.base.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * 基类的RecyclerView的Adapter,需要子类重写convert实现逻辑演变
 * 同时如果类型为多布局或者含有多种条目在此基类基础上自行修改
 */
abstract class BaseRecyclerAdapter<T> : RecyclerView.Adapter<BaseRecyclerHolder>, View.OnClickListener, View.OnLongClickListener {
    /**
     * The setter keeps the given list itself and refreshes everything; both constructors go
     * through it, so a refresh fires at construction too.
     */
    var items: MutableList<T> = ArrayList()
        set(data) {
            field = data
            notifyDataSetChanged()
        }
    private var layoutRes: Int = 0
    private lateinit var context: Context
    var clickListener: RecyclerItemClick<T>? = null

    /**
     * Child view ids in each row that report clicks; null means no click listeners are attached.
     */
    var clickViewIds: ArrayList<Int>? = null
    var longClickViewIds: ArrayList<Int>? = null

    constructor(context: Context, layoutRes: Int) {
        this.context = context
        this.layoutRes = layoutRes
        items = ArrayList()
    }

    constructor(context: Context, layoutResId: Int, data: MutableList<T>) {
        this.context = context
        items = data
        layoutRes = layoutResId
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerHolder {
        val view = LayoutInflater.from(context).inflate(layoutRes, parent, false)
        return BaseRecyclerHolder(view)
    }

    /**
     * Tags hold the position at bind time, so any change that shifts rows must rebind them, which
     * addData(position, data) and remove do.
     */
    override fun onBindViewHolder(holder: BaseRecyclerHolder, position: Int) {
        if (clickViewIds != null)
            for (cId: Int in clickViewIds!!) {
                // Ids missing from the row layout give null, and the ?. calls skip them.
                val cView = holder.getView<View>(cId)
                cView?.tag = position
                cView?.setOnClickListener(this)
            }
        if (longClickViewIds != null)
            for (cId: Int in longClickViewIds!!) {
                val cView = holder.getView<View>(cId)
                cView?.tag = position
                cView?.setOnLongClickListener(this)
            }
        convert(holder, position)

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * 添加一个数据给指定位置
     *
     * @param position
     * @param data
     */
    fun addData(position: Int, data: T) {
        // Example: with 5 items, adding at 2 inserts row 2, then rebinds 6 - 2 = 4 rows, indexes 2
        // to 5.
        items.add(position, data)
        notifyItemInserted(position)
        // Rebinds the rows that shifted so their stored tags match the new indexes.
        notifyItemRangeChanged(position, items.size - position)
        // A size of exactly 1 means the list was empty before, and that case gets a full refresh.
        compatibilityDataSizeChanged(1)
    }

    /**
     * 在数据末尾添加一个数据
     *
     * @param data
     */
    fun addData(data: T) {
        items.add(data)
        // Appending shifts no earlier rows, so no range rebind is needed.
        notifyItemInserted(items.size - 1)
    }


    /**
     * 获取指定位置的数据,如果没有返回为空
     *
     * @param position
     * @return
     */
    fun getItem(position: Int): T? {
        // Returns null only for positions at or past the end.
        return if (position < items.size) items[position] else null
    }


    /**
     * 删除指定位置的数据
     *
     * @param position
     */
    fun remove(position: Int) {
        // Out-of-range positions are ignored. Example: removing index 1 of 4 leaves 3 items and
        // rebinds 3 - 1 = 2 rows, indexes 1 and 2.
        if (position >= 0 && position < items.size) {
            items.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, items.size - position)
        }
    }

    /**
     * 删除所有数据
     */
    fun removeAll() {
        items.clear()
        notifyDataSetChanged()
    }


    /**
     * 数据条数等于size时整体刷新
     *
     * @param size
     */
    private fun compatibilityDataSizeChanged(size: Int) {
        // Only addData(position, data) calls this, with size 1.
        if (items.size == size) {
            notifyDataSetChanged()
        }
    }


    abstract fun convert(holder: BaseRecyclerHolder, position: Int)

    override fun onClick(v: View) {
        if (clickListener != null)
            // The cast relies on onBindViewHolder having put an Int position in this view's tag.
            clickListener!!.onItemClick(this, v, v.tag as Int)
    }

    override fun onLongClick(v: View): Boolean {
        // Without a listener it returns false, so the long press is not consumed.
        return if (clickListener != null) clickListener!!.onItemLongClick(this, v, v.tag as Int) else false
    }
}
