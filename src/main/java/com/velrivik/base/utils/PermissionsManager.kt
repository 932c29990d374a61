package com.velrivik.base.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.util.SparseArray
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 权限申请，结果按请求码回调
 */
class PermissionsManager(private val activity: Activity) {

    interface RequestPermissionCallBack {
        fun onPermissionsSuccess(requestCode: Int)
        fun onPermissionsFailure(requestCode: Int)
    }

    // Callbacks waiting for the system's answer, by request code.
    private val callbacks = SparseArray<RequestPermissionCallBack>()

    /**
     * Already granted: success at once. Otherwise only the missing permissions are asked for.
     */
    fun requestPermissions(requestCode: Int, callback: RequestPermissionCallBack, vararg permissions: String) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            callback.onPermissionsSuccess(requestCode)
        } else {
            callbacks.put(requestCode, callback)
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        }
    }

    /**
     * Results for codes this manager did not ask for are ignored. An empty result (the request
     * was interrupted) counts as failure.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = callbacks.get(requestCode) ?: return
        callbacks.remove(requestCode)
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            callback.onPermissionsSuccess(requestCode)
        } else {
            callback.onPermissionsFailure(requestCode)
        }
    }
}
