package com.velrivik.base.adapter

import android.util.SparseArray
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BaseRecyclerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    // Views already looked up, by id, so each findViewById runs once per row view.
    private val views = SparseArray<View>()

    fun <T : View?> getView(viewId: Int): T? {
        var view = views.get(viewId)
        if (view == null) {
            view = itemView.findViewById(viewId)
            views.put(viewId, view)
        }
        @Suppress("UNCHECKED_CAST")
        return view as T?
    }
}
