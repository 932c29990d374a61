/*
 * Shows a connected battery's name, the app version and, for battery type 0, its firmware version.
 * Three actions sit behind numeric codes typed into a CommonCenterDialog: renaming, opening
 * InfoActivity, and offering a firmware update. Every action replaces the single shared dialog
 * field, dismissing whichever dialog was open. Renaming writes the name bytes plus a trailing
 * length byte to the rename characteristic through BleManager, then updates the label and the
 * device entity and posts a RENAME_SUCCESS_ACTION event. The update path starts with a long press
 * and a storage permission grant, then picks the highest-sorted matching .bin file and starts
 * UpdatingActivity when the battery state allows.
 */
package com.velrivik.bluetoothbattery

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velrivik.base.BaseActivity
import com.velrivik.base.BaseViewModel
import com.velrivik.base.Event.Event
import com.velrivik.base.Event.RENAME_SUCCESS_ACTION
import com.velrivik.base.utils.ActivityManager
import com.velrivik.base.views.CommonCenterDialog
import com.velrivik.bluetoothbattery.util.BluetoothUtils
import com.velrivik.lib.ble.BleManager
import com.velrivik.lib.ble.entity.BleData
import com.velrivik.tsmart.ble.Util.Constant
import com.velrivik.tsmart.ble.entity.BatteryEntity

import java.io.File
import java.util.Collections

import org.greenrobot.eventbus.EventBus

/*
 *更多
 *
 */
class MoreActivity: BaseActivity<BaseViewModel>(), View.OnLongClickListener {

    /**
     * Battery read from the "device" intent extra in initUi and renamed in place after a
     * successful write, so later intents built from it carry the new name.
     */
    lateinit var device: BatteryEntity
    /**
     * Name of the chosen update file, set by update() just before its dialog is shown; goUpdating
     * is reached only from that dialog's confirm, so it reads the field after it is set.
     */
    lateinit var fileName: String
    /**
     * Request code for a file-picking result, compared in onActivityResult.
     */
    val GET_UPDATE_FILE_REQUEST = 2001

    val OPEN_BLE_REQUEST = 2002

    /**
     * Request code for the system enable-Bluetooth prompt started by restartBle; a RESULT_OK
     * answer leads back to MainActivity.
     */
    val RESTART_CODE = 1001

    override fun getCenterLayoutId(): Int {
        return R.layout.activity_more
    }

    override fun observeLiveData() {

    }

    override fun removeObserverLiveData() {

    }

    override fun initUi() {
        // The !! makes a missing "device" extra fail here rather than at a later use of device.
        device = intent.getParcelableExtra("device")!!

        mTitleBar.tv_title?.apply {
            text = getString(R.string.more)
            setTextColor(ContextCompat.getColor(this@MoreActivity, R.color.white))
        }
        mTitleBar.setLeftDrawable(R.drawable.nav_icon_return)
        mTitleBar.tv_left?.apply {
            setOnClickListener(this@MoreActivity)
        }
        findViewById<TextView>(R.id.text_name).apply {
            text = device.name
        }
        findViewById<TextView>(R.id.text_version).apply {
            text = appVersionName()
        }
        // Only type 0 batteries show a firmware version row; other types hide both the row and its
        // divider view.
        if (device.getmBatteryType() == 0)
        {
            // A null or empty version leaves the text blank instead of showing a bare "V".
            if (device.version == null || TextUtils.isEmpty(device.version))
            {
                findViewById<TextView>(R.id.text_device_version).apply {
                    text = ""
                }
            }
            else
            {
                findViewById<TextView>(R.id.text_device_version).apply {
                    text = "V" + device.version
                }
            }
        }
        else
        {
            findViewById<RelativeLayout>(R.id.device_version_layout).apply {
                visibility = View.GONE
            }
            findViewById<View>(R.id.view_version)!!.visibility = View.GONE
        }

        findViewById<RelativeLayout>(R.id.name_layout).apply {
            setOnClickListener(this@MoreActivity)
        }
        findViewById<RelativeLayout>(R.id.version_layout).apply {
            setOnClickListener(this@MoreActivity)
        }
        findViewById<RelativeLayout>(R.id.more_layout).apply {
            setOnClickListener(this@MoreActivity)
        }
        // The listener is attached even when this row was hidden above, but a GONE row receives no
        // taps.
        findViewById<RelativeLayout>(R.id.device_version_layout).apply {
            setOnClickListener(this@MoreActivity)
        }

        // Only type 0 batteries get the long-press entry into the update flow.
        if (device.getmBatteryType() == 0)
        {
            findViewById<View>(R.id.bottom_view).apply {
                setOnLongClickListener(this@MoreActivity)
            }
        }

    }

    /**
     * Views are compared by identity against fresh findViewById lookups; the argument to login
     * selects which code is expected and what runs on success.
     */
    override fun onClick(v: View) {
        if (v === mTitleBar.tv_left) {
            onBackPressed()
        } else if (v === findViewById<RelativeLayout>(R.id.name_layout)) {
            login(0)
        } else if (v === findViewById<RelativeLayout>(R.id.more_layout)) {
            login(1)
        } else if (v === findViewById<RelativeLayout>(R.id.version_layout)) {

        } else if (v === findViewById<RelativeLayout>(R.id.device_version_layout)) {

        }
    }

    override fun onLongClick(v: View?): Boolean {
        // Asks for storage permissions under request code 101; the update flow continues in
        // onPermissionsSuccess.
        permissionsManager?.requestPermissions(
            101, this, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Returning false leaves the long press unconsumed.
        return false
    }

    /**
     * The one dialog this screen shows at a time; each builder below dismisses it before replacing
     * it.
     */
    internal var dialog: CommonCenterDialog? = null

    private fun update() {
        dialog?.dismiss()
        // Lists the update folder under app-specific external storage; listFiles returns null when
        // the folder is missing or unreadable, which falls to the else branch.
        val file = File(getExternalFilesDir(null), Constant.UPDATE_FILE_PARENT)
        val lists = file.listFiles()
        if (lists != null && lists.size > 0) {
            val namesList = ArrayList<String>()
            for (child in lists) {
                // Only files with the fixed prefix and a .bin suffix count as update packages.
                if (child.name.startsWith("升级包") && child.name.endsWith(".bin")) {
                    namesList.add(child.name)
                }
            }
            if (namesList.isEmpty()) {
                playToast("无升级文件")
                return
            }
            //排序，最大的在前面
            Collections.sort(namesList, kotlin.Comparator { o1, o2 ->
                o2.compareTo(o1)
            })
            // After the descending string sort the first entry is the lexicographically largest
            // name, compared character by character, e.g. "A_2.bin" comes before "A_10.bin"
            // because '2' is greater than '1'.
            fileName = namesList[0]
            dialog = CommonCenterDialog.Builder(this@MoreActivity)
                .setTitle(getString(R.string.battery_update))
                .setConfirm(getString(R.string.battery_update_confirm))
                .setCancel(getString(R.string.cancel))
                .setContent("获取到电池升级包：\n" + fileName + "\n是否现在升级?")
                .setNotInput()
                .setOnConfirmClickListener { goUpdating() }
                .build()
            dialog?.show()
        } else {
            playToast("无升级文件")
        }
    }

    /**
     * Type 0 expects one code and opens rename, 1 another and opens InfoActivity, and 2 a third
     * and runs update(). A wrong code shows the password error toast, an empty input the empty
     * tip, and any other type does nothing.
     */
    private fun login(type: Int) {
        dialog?.dismiss()
        dialog = CommonCenterDialog.Builder(this@MoreActivity)
            .setTitle(getString(R.string.login_title))
            .setConfirm(getString(R.string.confirm))
            .setCancel(getString(R.string.cancel))
            .setContent("", "")
            .setInputDigit()
            .setOnConfirmClickListener { input ->
                if (input == "") {
                    playToast(R.string.pw_empty_tip)
                } else {
                    if (type == 0) {
                        if (input == "5678") {
                            rename()
                        } else {
                            showPwErrorToast()
                        }
                    }
                    if (type == 1) {
                        if (input == "7852") {
                            goInfoPage()
                        } else {
                            showPwErrorToast()
                        }
                    }
                    if (type == 2) {
                        if (input == "6666") {
                            update()
                        } else {
                            showPwErrorToast()
                        }
                    }
                }
            }
            .build()
        dialog?.show()
    }

    private fun goUpdating() {
        dialog?.dismiss()
        // Status 4 skips the checks; otherwise SOC must exceed 30 and the absolute current must be
        // at most 100. For example SOC 50 with current -120 is refused with the load/charger
        // toast, while SOC 50 with current 80 opens UpdatingActivity.
        if (device.getmStatus() == 4)
        {
            startActivity(Intent(this, UpdatingActivity::class.java).apply {
                putExtra("softname", fileName)
            })
        }
        else
        {
            if (device.getmSoc() > 30) {
                if (Math.abs(device.getmCurrent()) > 100) {
                    playToast("请断开电池负载或充电器")
                } else {
                    startActivity(Intent(this, UpdatingActivity::class.java).apply {
                        putExtra("softname", fileName)
                    })
                }
            } else {
                playToast("请确保SOC > 30%")
            }
        }

    }

    /**
     * Prefills the current label text and accepts up to 18 characters; the dialog allows "_" and
     * "-" as special characters and reports rejected input through the error listener.
     */
    private fun rename() {
        dialog?.dismiss()
        dialog = CommonCenterDialog.Builder(this@MoreActivity)
            .setTitle(getString(R.string.edit_name))
            .setConfirm(getString(R.string.confirm))
            .setCancel(getString(R.string.cancel))
            .setContent(findViewById<TextView>(R.id.text_name).text.toString().trim(), getString(
                R.string.name_error_tip
            ))
            .setOnConfirmClickListener(object : CommonCenterDialog.OnConfirmClickListener {
                override fun onConfirm(input: String) {
                    if (TextUtils.isEmpty(input)) {
                        playToast(R.string.name_empty_tip)
                    } else if (input.length > 18) {
                        showNameErrorToast()
                    } else {
                        // The label, the entity and the event are updated only when the rename
                        // characteristic was found; otherwise the dialog stays open with no
                        // message.
                        if (WriteValue(input)) {
                            // startFetch is handed the device of the current GATT connection.
                            BluetoothUtils.startFetch(BleManager.instance().gatt.device)
                            findViewById<TextView>(R.id.text_name).text = input
                            device.name = input
                            EventBus.getDefault().post(Event(RENAME_SUCCESS_ACTION, input))
                            dialog?.dismiss()
                        }
                    }
                }
            })
            .setSpecialCharacters("_-")
            .setOnErrorInputListener { type ->
                when (type) {
                    // Error type 1 shows the illegal-character toast and 2 the name-length
                    // message; other codes are ignored.
                    1 -> {
                        playToast(getString(R.string.input_character_illegal))
                    }
                    2 -> {
                        showNameErrorToast()
                    }
                    else -> {
                    }
                }
            }
            .build()
        dialog?.show()
    }

    /**
     * Passes the possibly renamed device entity on to InfoActivity.
     */
    private fun goInfoPage() {
        startActivity(Intent(this, InfoActivity::class.java).apply {
            putExtra("device", device)
        })
        dialog?.dismiss()
    }

    private fun showPwErrorToast() {
        playToast(R.string.pw_error_tip)
    }

    private fun showNameErrorToast() {
        playToast(R.string.name_content)
    }


    //名称字节后附加名称长度
    fun WriteValue(strValue: String): Boolean {
        // Builds length+1 bytes, the name bytes followed by one byte holding the character count,
        // e.g. "Bat_1" gives 42 61 74 5F 31 05.
        val len = strValue.length
        val data = ByteArray(strValue.length + 1)
        val strBytes = strValue.toByteArray()
        System.arraycopy(strBytes, 0, data, 0, strValue.length)
        data[strValue.length] = len.toByte()
        return sendData(data)
    }

    /**
     * Returns null when the package lookup fails, which leaves the version label empty.
     */
    private fun appVersionName(): String? {
        val manager: PackageManager = packageManager
        var info: PackageInfo? = null
        try {
            info = manager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return info?.versionName
    }

    /**
     * A grant for code 101 opens the update code prompt and creates the update folder if it is
     * absent, so update() can list it after the code is confirmed.
     */
    override fun onPermissionsSuccess(requestCode: Int) {
        if (requestCode == 101) {
            login(2)
            val f = File(getExternalFilesDir(null), Constant.UPDATE_FILE_PARENT)
            if (!f.exists()) {
                f.mkdirs()
            }
        }
    }

    override fun onPermissionsFailure(requestCode: Int) {
        if (requestCode == 101) {
            playToast("请同意授权")
        }
    }


    /**
     * Returns false only when the connection has no rename characteristic; otherwise it queues a
     * write with no read-back and returns true without waiting for the write result.
     */
    private fun sendData(datas: ByteArray): Boolean {
        val data = BleData()
        val characteristic: BluetoothGattCharacteristic =
            BleManager.instance().getGattCharacteristic(Constant.UUID_SERVICE, Constant.UUID_RENAME)
                ?: return false
        // The bytes are set both on the characteristic and on the BleData request.
        characteristic.value = datas
        data.setData(datas)
        data.setUuidServices(Constant.UUID_SERVICE)
        data.uuidCharacteristic = Constant.UUID_RENAME
        data.setNeedReadCharacteristic(false)
        data.isRead = false
        BleManager.instance().send(data)

        return true
    }

    /**
     * On confirm it repeats the rename write and UI update, then disconnects, closes the GATT and
     * restarts the adapter.
     */
    fun showReStartBleView(newName: String) {
        dialog?.dismiss()
        dialog = CommonCenterDialog.Builder(this)
            .setTitle(getString(R.string.location_dialog_title))
            .setConfirm(getString(R.string.confirm))
            .setCancel(getString(R.string.cancel))
            .setContent(getString(R.string.reopen_ble_after_rename))
            .setNotInput()
            .setOnConfirmClickListener(object : CommonCenterDialog.OnConfirmClickListener {
                override fun onConfirm(input: String) {
                    if (WriteValue(newName)) {
                        dialog?.dismiss()
                        findViewById<TextView>(R.id.text_name).text = newName
                        device.name = newName
                        BluetoothUtils.startFetch(BleManager.instance().gatt.device)
                        EventBus.getDefault().post(Event(RENAME_SUCCESS_ACTION, newName))
                        // The teardown is posted on mHandler to run 100 ms after the write was
                        // queued.
                        mHandler.postDelayed({
                            BleManager.instance().disconnect()
                            BleManager.instance().gatt?.close()
                            //重启蓝牙
                            restartBle(newName)
                        }, 100)
                    }
                }
            })
            .build()
        dialog?.show()
    }

    /**
     * Disables the adapter, then 500 ms later shows the system enable prompt only if the adapter
     * is still off; the answer returns under RESTART_CODE.
     */
    private fun restartBle(input: String) {
        val bluetoothAdapter =
            (this.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        //关闭蓝牙
        bluetoothAdapter.disable()
        // 等待0.5秒去关闭蓝牙，再去开启
        mHandler.postDelayed({
            val currentAdapter =
                (this.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            if (!currentAdapter.isEnabled) {
                var enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, RESTART_CODE)
            }
        }, 500)
    }

    /**
     * A successful enable prompt (RESTART_CODE with RESULT_OK) returns to the device list; a
     * declined prompt leaves this screen as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GET_UPDATE_FILE_REQUEST) {
            if (data != null && data.data != null) {

            } else {
                playToast("No File!")
            }
        }else if (requestCode == RESTART_CODE && resultCode == Activity.RESULT_OK){
            //重启回到对应页面
            toBleListView()
        }
    }

    private fun toBleListView() {
        // Closes all activities registered with ActivityManager, then starts MainActivity.
        ActivityManager.getManager().closeAllActivity()
        startActivity(Intent(this, MainActivity::class.java))
    }
}
