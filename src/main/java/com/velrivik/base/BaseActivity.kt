/*
 * Supplies a common screen frame for activities. onCreate loads a shared layout that holds a
 * status-bar placeholder, a title bar and a center container, inflates the subclass layout into
 * that container, and builds the title handle over the four title-bar text views. A ViewModel of
 * the subclass's declared type is created by reflection, and its loading and toast LiveData drive
 * the loading dialog and toasts. Subclasses supply the center layout id and the LiveData
 * observe/remove hooks, and may override initData and initUi. onDestroy removes the
 * forever-observers, drops pending handler messages and unregisters the activity from the activity
 * manager.
 */
package com.velrivik.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.velrivik.base.utils.ActivityManager
import com.velrivik.base.utils.DialogUtil
import com.velrivik.base.utils.PermissionsManager
import com.velrivik.base.utils.SingleToast
import java.lang.reflect.ParameterizedType

/**
 * @param vm：BaseViewModel的子类
 */
abstract class BaseActivity<VM : BaseViewModel> : AppCompatActivity(), View.OnClickListener,
    PermissionsManager.RequestPermissionCallBack {

    /**
     * Created in initVM during onCreate; reading it before then throws, and onDestroy relies on it
     * having been set.
     */
    lateinit var vm: VM
    @JvmField
    var layoutBase: ConstraintLayout? = null
    @JvmField
    var layoutTitle: ConstraintLayout? = null
    var layoutStatusBar: View? = null
    @JvmField
    var layoutCenter: FrameLayout? = null
    lateinit var mTitleBar: BaseActivityTitleHandle
    /**
     * Pixel height of the status-bar placeholder. setStatusBar replaces it with the system value,
     * which is 0 if the dimen is missing; 44 is kept only when reading that value throws.
     */
    @JvmField
    var statusBarHeight = 44
    /**
     * Created on the thread that constructs the activity; onDestroy drops all of its pending
     * callbacks so none run against a destroyed screen.
     */
    @JvmField
    var mHandler=Handler()

    protected var permissionsManager: PermissionsManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base layout must be set first, because setCenterView, setStatusBar and the
        // findViewById calls below look up its ids.
        setContentView(R.layout.activity_base)
        //设置Activity的管理器
        ActivityManager.getManager().addActivity(this)
        //权限管理初始化
        permissionsManager = PermissionsManager(this)
        //把布局填充到父布局里面
        setCenterView()
        //设置状态栏
        setStatusBar()
        // Runs before initData, initUi and observeLiveData, so subclasses can use vm in those
        // hooks.
        initVM()
        mTitleBar = BaseActivityTitleHandle(
            this,
            findViewById(R.id.tv_left),
            findViewById(R.id.tv_title),
            findViewById(R.id.tv_right1),
            findViewById(R.id.tv_right2)
        )
        layoutBase = findViewById(R.id.layout_base)
        layoutStatusBar = findViewById(R.id.view_top)
        layoutCenter = findViewById(R.id.layout_center)
        layoutTitle = findViewById(R.id.title_bar)
        //默认透明状态栏，白色字体
        setAndroidNativeLightStatusBar(false)
        // initData runs before initUi. The title and status-bar colors set right after them
        // replace any background a subclass gives these views in either hook.
        initData()
        initUi()
        layoutTitle?.setBackgroundColor(ContextCompat.getColor(this,R.color.variable_7))
        layoutStatusBar?.setBackgroundColor(ContextCompat.getColor(this,R.color.variable_7))
        observeLiveData()
    }

    override fun onDestroy() {
        super.onDestroy()
        removeObserverLiveData()
        // observeForever observers are not tied to the lifecycle, so they are removed here using
        // the same instances passed in initVM. loadingShow needs no removal because it was
        // observed with this activity as owner.
        vm.toastShow.removeObserver(toastObserve)
        vm.toastShowRes.removeObserver(toastObserveRes)
        mHandler.removeCallbacksAndMessages(null)
        ActivityManager.getManager().removeActivity(this)
    }


    /**
     * 反射，获取声明BaseViewModel的子类实例
     */
    @SuppressLint("WrongConstant")
    private fun initVM() {
        // Takes the first type argument of the direct superclass, so a subclass must extend
        // BaseActivity<SomeViewModel> directly with a concrete class. The ViewModel comes from the
        // activity-scoped provider, so the same instance is returned after a configuration change.
        @Suppress("UNCHECKED_CAST")
        val type =
            ((this.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>)

        vm = ViewModelProviders.of(this).get(type)
        vm.loadingShow.observe(this, Observer {
            // A null value counts as false and dismisses the dialog.
            if (it == true) {
                showLoading()
            } else {
                dismissLoading()
            }
        })
        vm.toastShow.observeForever(toastObserve)
        vm.toastShowRes.observeForever(toastObserveRes)

    }

    fun setStatusBarBg(colorRes: Int){
        // A colorRes of 0 removes the background; setStatusBar uses this to start from an empty
        // placeholder.
        val view = findViewById<View>(R.id.view_top)
        view.setBackgroundResource(colorRes)
    }

    private fun setStatusBar(){
        setStatusBarBg(0)
        // Sizes the placeholder to the system status bar height and makes the status bar
        // translucent, so content draws behind it.
        try{
            val statusBarHeight = getStatusBarHeight()
            val layoutParams = findViewById<View>(R.id.view_top).layoutParams
            layoutParams.height = statusBarHeight
            this.statusBarHeight =statusBarHeight
            findViewById<View>(R.id.view_top).layoutParams = layoutParams
            this.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }catch (e: Exception){
            Log.e("dengjr",e.toString())
            // Here statusBarHeight is the field (44 by default), since the local only exists
            // inside the try. The translucent flag is then applied through the window attributes
            // instead of addFlags.
            val attributes = window.attributes
            val layoutParams = findViewById<View>(R.id.view_top).layoutParams
            layoutParams.height = statusBarHeight
            findViewById<View>(R.id.view_top).layoutParams = layoutParams
            attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            window.attributes = attributes
        }
    }

    private fun getStatusBarHeight(): Int {
        // Looks up the platform dimen by name. When it isn't found the id is 0, the method returns
        // 0, and the placeholder collapses to zero height.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0

    }



    /**
     * 每个布局展示了默认标题栏，需要隐藏时调用
     */
    protected fun hintTitleView() {
        layoutTitle?.visibility = View.GONE
    }

    protected fun showTitleView(){
        layoutTitle?.visibility = View.VISIBLE
    }

    /**
     * 点击事件检测
     * @param v View
     */
    override fun onClick(v: View) {

    }

    private val toastObserve = Observer<String> { s -> playToast(s) }
    /**
     * A null resource id is ignored rather than passed to getString.
     */
    private val toastObserveRes = Observer<Int> { resId ->
        resId?.let { playToast(getString(it)) } }

    /**
     * 子类实现，用于显示界面的布局文件id
     *
     * @return 布局id
     */
    @LayoutRes
    protected abstract fun getCenterLayoutId(): Int

    /**
     * 子类实现，用于初始化ui
     */
    protected open fun initUi(){}

    /**
     * 子类实现，用于初始化数据
     */
    protected open fun initData() {

    }

    /**
     * 子类实现，用于观察ViewModel的数据
     */
    protected abstract fun observeLiveData()

    /**
     * 子类实现，用于取消观察ViewModel的数据
     */
    protected abstract fun removeObserverLiveData()


    private fun setCenterView(){
        // Ids of 0 or below count as no layout: nothing is inflated and a toast is shown instead.
        // Otherwise the view is inflated without a parent and added with MATCH_PARENT params, so
        // it fills the center container.
        if (getCenterLayoutId()>0){
            val view = layoutInflater.inflate(getCenterLayoutId(), null)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            findViewById<FrameLayout>(R.id.layout_center).addView(view,params)
        }else{
            playToast("getLayoutId返回的布局不存在")
        }
    }


    /**
     * 对Toast的简单封装
     * @param msg String?
     */
    fun playToast(msg: String?) {
        SingleToast.show(applicationContext, msg)
    }

    /**
     * 对Toast的简单封装
     * @param msgRes Int
     */
    fun playToast(msgRes: Int) {
        // The string is resolved here, so an invalid id throws before any toast is shown.
        playToast(getString(msgRes))
    }

    fun showLoading() {
        DialogUtil.showLoading(this, "",true)
    }
    fun showLoading(msg:String) {
        DialogUtil.showLoading(this, msg,true)
    }

    fun showLoadingCancelable() {
        DialogUtil.showLoading(this, "",true)
    }

    fun dismissLoading() {
        DialogUtil.dismissDialog()
    }
    /**
     * 标题栏点击后返回，默认返回关闭当前activity.
     * @param v View  点击的返回按钮view
     */
    fun onLeftClick(v: View) {
        // Wired to the title bar's left button; it goes through the system back handling, which by
        // default finishes this activity.
        onBackPressed()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the permission manager created in onCreate. onPermissionsSuccess
        // and onPermissionsFailure below are empty hooks for subclasses to override.
        permissionsManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    open override fun onPermissionsSuccess(requestCode: Int) {

    }

     open override fun onPermissionsFailure(requestCode: Int) {

    }

    /**
     * 设置界面状态栏字体 颜色是黑色还是白色
     * @param dark Boolean 如果需要黑色字体，则传参true
     */
    fun setAndroidNativeLightStatusBar(dark:Boolean) {
        val decorView = window.decorView
        // Both branches set LAYOUT_FULLSCREEN so the layout extends under the status bar, where
        // the view_top placeholder sits. true adds LIGHT_STATUS_BAR for dark icons; false adds
        // LAYOUT_STABLE instead. onCreate calls this with false.
        if (dark){
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }else{
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }


}
