package com.velrivik.base.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.TextView
import com.velrivik.base.R

/**
 * 加载框，同一时间只显示一个
 */
object DialogUtil {

    private var dialog: Dialog? = null

    /**
     * A null context shows nothing; an empty message hides the text under the spinner.
     */
    fun showLoading(context: Context?, msg: String, cancelable: Boolean = false) {
        dismissDialog()
        if (context == null) return
        dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_loading)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            findViewById<TextView>(R.id.loading_msg).apply {
                text = msg
                visibility = if (msg.isEmpty()) View.GONE else View.VISIBLE
            }
            setCancelable(cancelable)
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }
}
