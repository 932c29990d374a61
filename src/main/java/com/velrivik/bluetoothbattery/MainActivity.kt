/*
 * Scans for nearby Bluetooth LE battery devices, lists the ones that advertise the expected
 * service, and connects to the one the user taps before opening DeviceActivity. Startup requests
 * permissions, and a successful request either asks to turn Bluetooth on or starts a scan through
 * onRefresh; results from the location settings screen (code 0) and the Bluetooth prompt lead back
 * to onRefresh. deviceList holds every matching device found, while the adapter shows only the
 * subset that matches the search text, sorted by signal. isNeedClear lets the first scan callback
 * after a refresh wipe old results. clickPosition ties the tap, the connection result and the
 * rename event to the same row.
 */
package com.velrivik.bluetoothbattery

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrivik.base.BaseActivity
import com.velrivik.base.BaseViewModel
import com.velrivik.base.Event.Event
import com.velrivik.base.Event.RENAME_SUCCESS_ACTION
import com.velrivik.base.adapter.BaseRecyclerAdapter
import com.velrivik.base.adapter.BaseRecyclerHolder
import com.velrivik.base.adapter.RecyclerItemClick
import com.velrivik.base.utils.BaseUtil
import com.velrivik.base.utils.DialogUtil
import com.velrivik.base.views.CommonCenterDialog
import com.velrivik.lib.ble.BleManager
import com.velrivik.lib.ble.callbacks.BleScanCallback
import com.velrivik.lib.ble.entity.BleDevice
import com.velrivik.tsmart.ble.Util.BleUtil
import com.velrivik.tsmart.ble.Util.Constant
import com.velrivik.tsmart.ble.Util.NumberUtil
import com.velrivik.tsmart.ble.entity.BatteryEntity

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity<BaseViewModel>() {

    private lateinit var deviceListAdapter: BaseRecyclerAdapter<BatteryEntity>
    /**
     * Index of the last accepted tap in the adapter's filtered list, not in deviceList; the
     * connection callback and refreshName both read the row at this index.
     */
    var clickPosition: Int = 0
    /**
     * Time in milliseconds of the last accepted tap; taps within 1000 ms after it are ignored.
     */
    var clickTime = 0L
    /**
     * Set when the enable-Bluetooth prompt is launched, so a later permission success does not
     * scan while the prompt is pending; it is cleared only when the prompt returns RESULT_OK with
     * location on.
     */
    var isNeedOpenBle = false

    /**
     * True at start and set again by onRefresh; whichever scan callback arrives first (result,
     * finish or error) empties both lists and resets it, so later results accumulate.
     */
    var isNeedClear = true
    /**
     * Last search text, kept so devices found later are filtered the same way as the visible list.
     */
    var filterStr = ""

    var deviceList: MutableList<BatteryEntity> = ArrayList()    //扫描到的设备列表（过滤后）
    /**
     * Built by initDialog; showOpenLocationDialog builds it on demand because a Bluetooth result
     * can need it first.
     */
    lateinit var dialog: CommonCenterDialog

    /**
     * BleManager is initialised before anything uses it, and the EventBus registration here is
     * paired with the unregister in onDestroy.
     */
    override fun initData() {
        super.initData()
        BleManager.instance().init(this)
        requestPermission()

        if (!isLocationEnable()) {
            initDialog()
            showOpenLocationDialog()
        }
        initListener()
        EventBus.getDefault().register(this)
    }

    /**
     * Both branches use request code 1, the only code onPermissionsSuccess acts on: Android 12 and
     * later need the Bluetooth runtime permissions, and earlier versions need location for
     * scanning.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            permissionsManager?.requestPermissions(
                1,
                this,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
        else
            permissionsManager?.requestPermissions(
                1,
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
    }

    override fun initUi() {
        super.initUi()

        hintTitleView()
        layoutStatusBar?.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTitle))
        // Each row shows the entity's name and its rssi with a "dB" suffix, so an rssi of -60
        // displays as "-60dB".
        deviceListAdapter = object : BaseRecyclerAdapter<BatteryEntity>(
            this,
            R.layout.device_list_item
        ) {
            override fun convert(holder: BaseRecyclerHolder, position: Int) {
                val nickName = holder.getView<TextView?>(R.id.device_name)
                if (nickName != null)
                    nickName.text = getItem(position)?.name

                val rssiSign = holder.getView<TextView?>(R.id.device_sign)
                if (rssiSign != null)
                    rssiSign.text = getItem(position)?.rssi.toString() + "dB"
            }
        }

        // Only taps on the layout_item view reach itemClicklistener.
        val clickIds = ArrayList<Int>()
        clickIds.add(R.id.layout_item)
        deviceListAdapter.clickViewIds = clickIds
        deviceListAdapter.clickListener = itemClicklistener

        findViewById<RecyclerView>(R.id.list_ble).apply {
            layoutManager = LinearLayoutManager(applicationContext)
            adapter = deviceListAdapter
            // Every row gets 10dp side margins and a 10dp bottom gap; the first row's top offset
            // is set to dp0, so the list starts flush.
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    outRect.left = resources.getDimensionPixelOffset(R.dimen.dp10)
                    outRect.right = resources.getDimensionPixelOffset(R.dimen.dp10)
                    if (parent.getChildAdapterPosition(view) == 0) {
                        outRect.top = resources.getDimensionPixelOffset(R.dimen.dp0)
                        outRect.bottom = resources.getDimensionPixelOffset(R.dimen.dp10)
                    } else {
                        outRect.bottom = resources.getDimensionPixelOffset(R.dimen.dp10)
                    }

                }
            })
        }
    }

    override fun observeLiveData() {
    }

    override fun getCenterLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun removeObserverLiveData() {
    }

    override fun onClick(v: View) {
        when (v) {
            // With location off, the user is prompted again; otherwise permissions are requested
            // again, and their success path starts a new scan.
            bottom_layout -> {
                if (!isLocationEnable()) {
                    initDialog()
                    showOpenLocationDialog()
                } else
                    requestPermission()
            }
            iv_search_delete -> {
                // Clearing the text fires the TextWatcher, which shows the full list again and
                // hides this button.
                et_search.setText("")
            }
        }
    }

    private fun initListener() {
        bottom_layout.setOnClickListener(this)
        iv_search_delete.setOnClickListener(this)

        BleManager.instance().setBleScanCallback(object :
            BleScanCallback {        //蓝牙扫描回调，搜索到蓝牙设备
            override fun onBleScan(device: BleDevice?) {
                if (isNeedClear){
                    isNeedClear = false
                    deviceList.clear()
                    deviceListAdapter.removeAll()
                }

                // The advertisement is parsed from the raw scan record. A device is kept only if
                // the string form of its advertised UUID list contains the service UUID and the
                // device reports a name.
                val ad = NumberUtil.parseData(device?.scanRecord)      //解析扫描记录中的广播数据

                if (device != null && ad.uuids != null && ad.uuids.toString()
                        .indexOf(Constant.UUID_SERVICE.toString()) != -1
                ) {
                    if (device.name != null) {
                        // The listed name comes from the advertised local name, or an empty string
                        // if there is none, after passing through bytes2HexString and
                        // BaseUtil.decode; device.name is only checked for null.
                        val nameRecord: String = BaseUtil.decode(
                            BaseUtil.bytes2HexString(
                                (ad.localName
                                    ?: "").toByteArray()
                            )
                        )
                        val entity = BatteryEntity(
                            nameRecord, device.mac, device.rssi,
                            device.device
                        )
                        // Repeat reports of a device are skipped through BatteryEntity equality. A
                        // new one is appended to deviceList, and the String overload of filterList
                        // then rebuilds and re-sorts the whole visible list with the current
                        // search text.
                        if (!deviceList.contains(entity)) {
                            deviceList.add(entity)
                            filterList(filterStr)
                        }
                    }
                }
            }

            override fun onBleScanFinish() {
                stopAnimation()
                // Clears only if the scan ended before any result arrived, so a scan that finds
                // nothing leaves an empty list instead of stale rows.
                if (isNeedClear){
                    isNeedClear = false
                    deviceList.clear()
                    deviceListAdapter.removeAll()
                }
            }

            override fun onBleScanError(error: String) {
                playToast("error:$error")
                // Every error is shown as a toast; only the error string "2" also calls
                // BleUtil.releaseAllScanClient.
                if ("2" == error) {
                    BleUtil.releaseAllScanClient()
                }

                if (isNeedClear){
                    isNeedClear = false
                    deviceList.clear()
                    deviceListAdapter.removeAll()
                }
                stopAnimation()
                DialogUtil.dismissDialog()
            }
        })

        et_search.addTextChangedListener(object : TextWatcher{
            // Each edit refilters from the full deviceList, so deleting characters brings back
            // rows that an earlier filter hid.
            override fun afterTextChanged(s: Editable?) {
                filterList(s.toString())
                if (s.toString() == "")
                    iv_search_delete.visibility = View.GONE
                else
                    iv_search_delete.visibility = View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    private fun onRefresh() {
        // Setting the flag first means the next scan callback replaces the old results. Any open
        // GATT connection is closed before scanning starts.
        isNeedClear = true
        startAnimation()
        if (BleManager.instance().gatt != null)
            BleManager.instance().gatt.close()
        else
            Log.v("MainActivity", "BleManager.instance().gatt == null")
        BleManager.instance().startScan(10)
    }

    /**
     * The unregister matches the register in initData, and BleManager is released with the
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        BleManager.instance().release()
    }

    /**
     * Handles a row tap by connecting to that device. Example: taps at 5000 ms and 5800 ms mean
     * the second is dropped, while a tap at 6100 ms is accepted. Scanning stops and isNeedClear is
     * set false, so the scan's finish callback keeps the list. The connection callback is
     * registered before connect is called, so it is in place for the result.
     */
    private val itemClicklistener =  //item点击回调监听
        object : RecyclerItemClick<BatteryEntity> {
            override fun onItemClick(
                adapter: BaseRecyclerAdapter<BatteryEntity>,
                view: View,
                position: Int
            ) {
                if (System.currentTimeMillis() - clickTime > 1000) {    //防止重复点击
                    clickPosition = position
                    clickTime = System.currentTimeMillis()
                    isNeedClear = false
                    BleManager.instance().stopScan()
                    DialogUtil.showLoading(
                        this@MainActivity, ""
                    )
                    BleManager.instance()
                        .setBleConnectChangeCallback { state ->
                            // 1：连接成功，0：连接失败，其余：超时
                            when (state) {
                                1 -> {

                                    // A connection counts only if the notify characteristic exists
                                    // under the service. Notifications are then enabled and the
                                    // tapped entity is passed to DeviceActivity; otherwise the
                                    // connection is closed and reported as failed.
                                    val gattCharacteristic: BluetoothGattCharacteristic? =
                                        BleManager.instance().getGattCharacteristic(
                                            Constant.UUID_SERVICE,
                                            Constant.UUID_NOTIFY
                                        )
                                    if (gattCharacteristic != null) {
                                        BleManager.instance().setCharacteristicNotification(
                                            gattCharacteristic,
                                            true,
                                            true
                                        )
                                        val intent =
                                            Intent(
                                                this@MainActivity,
                                                DeviceActivity::class.java
                                            )
                                        intent.putExtra(
                                            "device", deviceListAdapter.getItem(
                                                clickPosition
                                            )
                                        )
                                        startActivity(intent)
                                    } else {
                                        BleManager.instance().close()
                                        playToast(R.string.connect_fail)
                                    }
                                }
                                0 -> {
                                    playToast(R.string.connect_fail)
                                }
                                else -> {
                                    playToast(R.string.disconnect_timeout)
                                }
                            }
                            // The loading dialog opened for the tap is closed whatever state
                            // arrives.
                            DialogUtil.dismissDialog()
                        }
                    // The MAC address is read from the tapped position in the filtered adapter
                    // list.
                    BleManager.instance().connect(
                        true, deviceListAdapter.getItem(position)?.mac,
                        15
                    )
                }
            }
        }

    /**
     * Rebuilds the visible list from deviceList with a case-insensitive substring match; an empty
     * filter matches every device. Matches are sorted by rssi, strongest first: -70, -50 and -62
     * become -50, -62, -70. When nothing matches, the adapter gets the empty list and the empty
     * view is shown. The filtered list holds the same entity objects as deviceList.
     */
    private fun filterList(newText: String) {
        val filteredList: MutableList<BatteryEntity> =
            ArrayList()

        filterStr = newText

        for (item in deviceList) {
            if (item.name.toLowerCase().contains(newText.toLowerCase()))
                filteredList.add(item)
        }

        if (filteredList.size == 0) {
            emty_view.visibility = View.VISIBLE
            deviceListAdapter.items = filteredList
        } else {
            emty_view.visibility = View.GONE
            if (filteredList.size > 1)
                filteredList.sortWith(Comparator { o1, o2 -> o2.rssi.compareTo(o1.rssi) }) //按信号强度降序排序
            deviceListAdapter.items = filteredList
        }
    }

    private fun filterList(device: BatteryEntity) {
        if (TextUtils.isEmpty(filterStr)){
            deviceListAdapter.addData(device)
        }else {
            if (device.name.toLowerCase().contains(filterStr.toLowerCase())){
                deviceListAdapter.addData(device)
            }
        }
    }

    /**
     * The animation is attached only if the view has none and started only if it has not started,
     * so repeated refreshes do not restart it. The empty view stays hidden while a scan runs.
     */
    private fun startAnimation() {
        image_rotate.visibility = View.VISIBLE
        val anim = AnimationUtils.loadAnimation(this, R.anim.rotate_loading_anim)
        if (image_rotate.animation == null)
            image_rotate.animation = anim             //为该控件设置动画
        if (!image_rotate.animation.hasStarted())
            image_rotate.startAnimation(anim)      //开启动画
        emty_view.visibility = View.GONE
    }

    /**
     * The empty view is shown here only when nothing was found at all; an empty result caused by
     * the search filter is handled in filterList.
     */
    private fun stopAnimation() {
        image_rotate.visibility = View.GONE
        image_rotate.clearAnimation()
        if (deviceList.isEmpty())
            emty_view.visibility = View.VISIBLE
    }

    /**
     * With Bluetooth off, the system enable prompt is launched with request code 1 and the scan
     * waits for onActivityResult. With Bluetooth on, the scan starts only if location is on and no
     * enable prompt is pending. The adapter is force-unwrapped, so a device without Bluetooth
     * throws here.
     */
    override fun onPermissionsSuccess(requestCode: Int) {
        when (requestCode) {
            1 -> {
                val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter = manager.adapter!!
                if (!bluetoothAdapter.isEnabled) {
                    isNeedOpenBle = true
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(enableBtIntent, 1)
                } else {
                    if (isLocationEnable() && !isNeedOpenBle)
                        onRefresh()
                }
            }
        }
    }

    /**
     * 重命名成功后刷新列表名称
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshName(event: Event) {
        if (event.action == RENAME_SUCCESS_ACTION) {
            // The rename is written into the entity at clickPosition; because deviceList holds the
            // same object, the new name also survives later refiltering.
            deviceListAdapter.getItem(clickPosition)?.name = event.content
            deviceListAdapter.notifyDataSetChanged()
        }
    }

    /**
     * 检测定位服务是否打开
     */
    private fun isLocationEnable(): Boolean {
        // On KitKat and later, location counts as on for any mode other than LOCATION_MODE_OFF;
        // before that, it counts as on when the allowed-providers string is non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE)
            return locationMode != Settings.Secure.LOCATION_MODE_OFF
        } else {
            val allowedProviders: String = Settings.Secure.getString(
                this
                    .getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            )
            return !TextUtils.isEmpty(allowedProviders)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 0 returns from the location settings screen. Every other code is treated as the
        // Bluetooth prompt, where a refusal closes the activity, and success scans only if
        // location is also on.
        if (requestCode == 0) {
            if (isLocationEnable()) {
                onRefresh()
            } else {
                showOpenLocationDialog()
            }
        } else {
            if (resultCode == RESULT_OK) {
                if (isLocationEnable()) {
                    isNeedOpenBle = false
                    onRefresh()
                } else {
                    showOpenLocationDialog()
                }
            } else
                finish()
        }
    }

    private fun initDialog() {
        // Confirm opens the location settings with request code 0, which onActivityResult handles;
        // cancel closes the activity.
        dialog = CommonCenterDialog.Builder(this)
            .setTitle(getString(R.string.location_dialog_title))
            .setConfirm(getString(R.string.location_dialog_confirm))
            .setCancel(getString(R.string.location_dialog_cancle))
            .setContent(getString(R.string.location_dialog_content))
            .setNotInput()
            .setOnConfirmClickListener {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivityForResult(intent, 0)
                dialog.dismiss()
            }
            .setOnCancleClickListener {
                finish()
            }
            .build()
    }

    private fun showOpenLocationDialog() {
        // The Bluetooth result can ask for the dialog before anything built it.
        if (!::dialog.isInitialized)
            initDialog()
        // Returns if the dialog is already visible, so two requests for it do not stack.
        if (dialog.isShowing)
            return
        dialog.show()
    }
}
