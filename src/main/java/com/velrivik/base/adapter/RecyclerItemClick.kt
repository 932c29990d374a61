package com.velrivik.base.adapter

import android.view.View

/**
 * 条目点击回调，position是被点击条目的位置
 */
interface RecyclerItemClick<T> {
    fun onItemClick(adapter: BaseRecyclerAdapter<T>, view: View, position: Int)

    /**
     * Returns whether the long click was consumed; not consumed unless overridden.
     */
    fun onItemLongClick(adapter: BaseRecyclerAdapter<T>, view: View, position: Int): Boolean = false
}
