/*
 * Base ViewModel that tells the screen when to show loading or a toast through LiveData, which the
 * fragment base observes.
 */
package com.velrivik.base

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {
    /**
     * 显示toast统一放在基类
     */
    val toastShow = MutableLiveData<String>()
    val toastShowRes = MutableLiveData<Int>()
    //显示loading统一放在基类
    val loadingShow = MutableLiveData<Boolean>()

    /**
     * 告诉界面显示或隐藏loading
     * @param b true为显示loading
     */
    fun showLoading(b: Boolean) {
        // Assigning value must happen on the main thread.
        loadingShow.value = b
    }

    fun showToast(s: String) {
        toastShow.value = s
    }

    fun showToast(@StringRes res: Int) {
        toastShowRes.value = res
    }

    fun showLoadingWorkThread(b: Boolean) {
        // postValue works from any thread, but if several posts land before the main thread runs,
        // only the last is delivered.
        loadingShow.postValue(b)
    }

    fun showToastWorkThread(s: String) {
        toastShow.postValue(s)
    }

}
