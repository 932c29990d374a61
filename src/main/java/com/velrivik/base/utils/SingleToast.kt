package com.velrivik.base.utils

import android.content.Context
import android.widget.Toast

/**
 * 只保留一个Toast，新的消息替换正在显示的消息
 */
object SingleToast {

    private var toast: Toast? = null

    fun show(context: Context?, msg: String?) {
        if (context == null) return
        toast?.cancel()
        toast = Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).apply { show() }
    }
}
