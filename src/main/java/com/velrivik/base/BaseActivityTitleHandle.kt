package com.velrivik.base

import android.app.Activity
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * 标题栏的控件和设置方法
 */
class BaseActivityTitleHandle(
    private val activity: Activity,
    val tv_left: TextView?,
    val tv_title: TextView?,
    val tv_right1: TextView?,
    val tv_right2: TextView?
) {

    fun setTitleText(title: String) {
        tv_title?.text = title
    }

    fun setLeftText(text: String) {
        tv_left?.text = text
    }

    fun setRight1Text(text: String) {
        tv_right1?.text = text
    }

    fun setRight2Text(text: String) {
        tv_right2?.text = text
    }

    /**
     * The icon is shown as the left compound drawable of tv_left.
     */
    fun setLeftDrawable(@DrawableRes res: Int) {
        tv_left?.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, res), null, null, null)
    }

    /**
     * The icon is shown as the left compound drawable of tv_right2.
     */
    fun setRight2Drawable(@DrawableRes res: Int) {
        tv_right2?.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, res), null, null, null)
    }
}
