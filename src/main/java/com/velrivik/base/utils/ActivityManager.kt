package com.velrivik.base.utils

import android.app.Activity
import java.util.Stack

/**
 * 打开的Activity的栈，栈顶是当前界面
 */
class ActivityManager private constructor() {

    private val activityStack = Stack<Activity>()

    companion object {
        private val manager = ActivityManager()

        fun getManager(): ActivityManager = manager
    }

    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activityStack.remove(activity)
    }

    /**
     * 关闭所有界面
     */
    fun closeAllActivity() {
        while (activityStack.isNotEmpty()) {
            activityStack.pop().finish()
        }
    }

    /**
     * 关闭在activity之上打开的界面，activity本身保留
     */
    fun closeUpActivity(activity: Activity) {
        if (!activityStack.contains(activity)) return
        while (activityStack.peek() !== activity) {
            activityStack.pop().finish()
        }
    }

    /**
     * 关闭当前（栈顶）界面
     */
    fun closeIndexActivity() {
        if (activityStack.isNotEmpty()) {
            activityStack.pop().finish()
        }
    }
}
