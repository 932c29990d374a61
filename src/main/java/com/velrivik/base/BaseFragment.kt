/*
 * Gives fragments the same ViewModel setup as the activity base. A ViewModel of the declared type
 * is created by reflection in onCreate, and its loading and toast LiveData drive a loading dialog
 * and toasts. Once the view exists, the subclass hooks run in the order initUi, initLiveData,
 * initListener, initData. An isVisibleToUser flag follows the start/resume, pause/stop,
 * visibility-hint and hide/show events. A lazyLoad flag lets the first visible moment call
 * lazyLoad once per view. The title helpers write to the host's title bar only when the host is a
 * BaseActivity.
 */
package com.velrivik.base

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.velrivik.base.utils.DialogUtil
import com.velrivik.base.utils.SingleToast
import java.lang.reflect.ParameterizedType

abstract class BaseFragment<VM : BaseViewModel> : Fragment(), View.OnClickListener {

    lateinit var vm: VM
    var mActivity: BaseActivity<*>? = null
    /**
     * Set true by onStart/onResume and false by onPause/onStop, and also overwritten by
     * setUserVisibleHint and onHiddenChanged, so whichever event came last decides its value.
     */
    private var isVisibleToUser: Boolean = false
    /**
     * True until lazyLoad() runs; onDestroyView sets it back to true so a recreated view triggers
     * lazyLoad again.
     */
    var lazyLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initVM()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A layout id of 0 or below falls back to Fragment's default view creation.
        return if (getLayoutId() > 0) {
            inflater.inflate(getLayoutId(), null)
        } else {
            super.onCreateView(inflater, container, savedInstanceState)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUi runs first, so the LiveData bindings, listeners and data loading can use the
        // views it sets up.
        initUi()
        initLiveData()
        initListener()
        initData()
    }


    private fun initVM() {
        // Same rule as in BaseActivity: the fragment must directly extend BaseFragment with a
        // concrete ViewModel class. The provider is scoped to this fragment, not its activity. The
        // observers use the fragment itself, not its view, as lifecycle owner.
        @Suppress("UNCHECKED_CAST") val type =
            (this.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        vm = ViewModelProviders.of(this).get(type)
        vm.loadingShow.observe(
            this,
            { if (it == true) showLoading() else dismissLoading() })
        vm.toastShow.observe(this, { s -> playToast(s) })
    }


    @LayoutRes
    protected abstract fun getLayoutId(): Int

    protected abstract fun initUi()

    /**
     * 子类实现，用于初始化数据
     */
    protected abstract fun initData()


    /**
     * 子类实现，用于初始化LiveData数据绑定
     */
    protected abstract fun initLiveData()

    /**
     * 子类实现，用于初始化点击事件
     */
    protected abstract fun initListener()


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BaseActivity<*>) {
            mActivity = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mActivity = null
    }

    override fun onStart() {
        super.onStart()
        isVisibleToUser = true
    }

    override fun onStop() {
        super.onStop()
        isVisibleToUser = false
    }

    override fun onResume() {
        super.onResume()
        isVisibleToUser = true
    }

    override fun onPause() {
        super.onPause()
        isVisibleToUser = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        lazyLoad = true
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        // Acts only once the fragment is added; a hint that arrives earlier just records the flag.
        if (isAdded() && isVisibleToUser) {
            if (lazyLoad) {
                lazyLoad()
            }
        }
        Log.i("visible", "${this.javaClass.simpleName}--setUserVisibleHint:${isVisibleToUser}")
    }

    fun isVisibleToUser(): Boolean {
        return isVisibleToUser
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A hidden fragment counts as not visible; showing it again can trigger lazyLoad in the
        // same way as setUserVisibleHint.
        isVisibleToUser = !hidden
        if (isAdded() && isVisibleToUser) {
            if (lazyLoad) {
                lazyLoad()
            }
        }
        Log.i("visible", "${this.javaClass.simpleName}--onHiddenChanged:${hidden}")
    }

    protected fun setTitleCenter(title: String) {
        // Does nothing when the host is not a BaseActivity or after onDetach, because mActivity is
        // null then.
        mActivity?.mTitleBar?.setTitleText(title)
    }

    protected fun setTitleLeft(title: String) {
        mActivity?.mTitleBar?.setLeftText(title)
    }

    protected fun setTitleRight1(title: String) {
        mActivity?.mTitleBar?.setRight1Text(title)
    }

    protected fun setTitleRight2(title: String) {
        mActivity?.mTitleBar?.setRight2Text(title)
    }

    /**
     * 对Toast的简单封装
     * @param msg String?
     */
    fun playToast(msg: String?) {
        SingleToast.show(context, msg)
    }

    /**
     * 对Toast的简单封装
     * @param msgRes Int
     */
    fun playToast(msgRes: Int) {
        SingleToast.show(context, getString(msgRes))
    }

    fun showLoading() {
        DialogUtil.showLoading(context, "")
    }

    fun showLoadingCancelable() {
        DialogUtil.showLoading(this.context, "", true)
    }

    fun dismissLoading() {
        DialogUtil.dismissDialog()
    }

    /**
     * 懒加载，等于true的时候，仅加载一次
     */
    fun lazyLoad() {
        // Only clears the flag, so the checks in setUserVisibleHint and onHiddenChanged call it at
        // most once per view.
        lazyLoad = false
    }

    override fun onClick(view: View) {}

    /**
     * All four title-click callbacks do nothing and return false.
     */
    fun onTitleClick(viewTitle: View): Boolean {
        return false
    }

    fun onTitleLeftClick(viewTitle: View): Boolean {
        return false
    }

    fun onTitleRight1Click(viewTitle: View): Boolean {
        return false
    }

    fun onTitleRight2Click(viewTitle: View): Boolean {
        return false
    }


}
