/*
 * A base Fragment that shares its ViewModel with the host activity, wiring that model's loading
 * and toast LiveData to a dialog and a toast. The ViewModel class comes by reflection from the
 * subclass's generic argument in onCreate, after onAttach has stored the BaseActivity host. Once
 * the view exists, the four init hooks run in a fixed order. Lifecycle callbacks,
 * setUserVisibleHint and onHiddenChanged keep a visibility flag. The first time the fragment
 * becomes visible with a view, the lazyLoad hook runs once for that view.
 */
package com.velrivik.base

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.velrivik.base.utils.DialogUtil
import com.velrivik.base.utils.SingleToast
import java.lang.reflect.ParameterizedType

/**
 * ViewModel和Acrivity共享
 */
abstract class BaseSharedViewModelFragment<VM : BaseViewModel> : Fragment(), View.OnClickListener {
    /**
     * Comes from the activity-scoped provider, so the host activity and any other fragment asking
     * for the same class get this same instance; reading it before onCreate throws because it is
     * lateinit.
     */
    lateinit var vm: VM
    /**
     * Holds the host only when it is a BaseActivity; cleared in onDetach.
     */
    var mActivity: BaseActivity<*>? = null
    /**
     * True while lazyLoad() has not yet run for the current view.
     */
    var lazyLoad = true
    //是否可见
    private var isVisibleToUser = false

    @LayoutRes
    protected abstract fun getLayoutId(): Int

    protected abstract fun initUi()

    protected abstract fun initLiveData()

    protected abstract fun initListener()

    protected abstract fun initData()

    /**
     * Reports the flag that the start/stop, resume/pause, tab hint and hidden callbacks all
     * overwrite, so it reflects whichever of them ran last.
     */
    fun isVisibleToUser(): Boolean {
        return isVisibleToUser
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initVM()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (getLayoutId() > 0) {
            inflater.inflate(getLayoutId(), null)
        } else super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * initUi runs first because observing LiveData that already holds a value delivers it at once,
     * so views must exist before initLiveData registers observers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initLiveData()
        initListener()
        initData()
    }

    /**
     *反射获取共享的ViewModel
     */
    private fun initVM() {
        // Works only when the concrete class extends this type directly with a real class as its
        // type argument; otherwise genericSuperclass is not a ParameterizedType or the argument is
        // not a Class, and the cast throws.
        @Suppress("UNCHECKED_CAST") val vmClass =
            (this::class.java.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        // onAttach runs before onCreate, so mActivity is already set here when the host is a
        // BaseActivity.
        vm = ViewModelProviders.of(mActivity as FragmentActivity).get(vmClass)

        vm.loadingShow.observe(this, Observer {
            // A null or false value hides the dialog, and only true shows it.
            if (it != null && it) {
                showLoading()
            } else {
                dismissLoading()
            }
        })
        vm.toastShow.observe(this) { s -> playToast(s) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BaseActivity<*>)
            this.mActivity = context
    }

    override fun onDetach() {
        super.onDetach()
        this.mActivity = null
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
        // Reset so that, after the view is rebuilt, lazyLoad fires again the next time the
        // fragment becomes visible.
        lazyLoad = true
    }

    /**
     * 只对ViewPager的tab风格有效
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        // isAdded keeps the hook from running for a hint that arrives before the fragment is
        // attached.
        if (isAdded && isVisibleToUser && lazyLoad) {
            lazyLoad()
        }
        Log.i("visible", javaClass.simpleName + "--setUserVisibleHint:" + isVisibleToUser)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hidden maps to not visible, for fragments switched with show/hide rather than a pager.
        isVisibleToUser = !hidden
        if (isAdded && isVisibleToUser && lazyLoad) {
            lazyLoad()
        }
        Log.i("visible", javaClass.simpleName + "--onHiddenChanged:" + hidden)
    }

    /**
     * 设置所在Activity标题栏的文字
     */
    protected fun setTitleCenter(title: String) {
        // Does nothing when there is no BaseActivity host or its title bar is null.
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

    fun playToast(msg: String?) {
        SingleToast.show(context, msg)
    }

    fun playToast(@StringRes msgRes: Int) {
        SingleToast.show(context, getString(msgRes))
    }

    fun showLoading() {
        DialogUtil.showLoading(context, "")
    }

    fun showLoadingCancelable() {
        DialogUtil.showLoading(context, "", true)
    }

    fun dismissLoading() {
        DialogUtil.dismissDialog()
    }

    /**
     * Subclasses that override this must call super, or the flag stays true and the hook runs on
     * every visibility change.
     */
    open fun lazyLoad() {
        lazyLoad = false
    }

    override fun onClick(view: View) {

    }

    fun onTitleClick(viewTitle: View): Boolean {
        // Not open, so this always returns false.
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
