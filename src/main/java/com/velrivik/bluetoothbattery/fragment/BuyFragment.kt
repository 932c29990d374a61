/*
 * Handles the contact page, where tapping the telephone, web or email row opens the dialer, a
 * browser or a mail app through an Intent. The phone number and email address are read from the
 * texts shown in the layout, and the web address comes from a string resource. initListener
 * registers this fragment as the click listener for all three rows, and onClick tells them apart
 * by comparing the clicked view with each row looked up again by id.
 */
package com.velrivik.bluetoothbattery.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.velrivik.base.BaseSharedViewModelFragment
import com.velrivik.base.BaseViewModel
import com.velrivik.bluetoothbattery.R

class BuyFragment : BaseSharedViewModelFragment<BaseViewModel>(), View.OnClickListener {
    override fun getLayoutId(): Int {
        return R.layout.device_fragment_buy
    }

    override fun initUi() {
    }

    override fun initData() {
    }

    override fun initLiveData() {
    }

    override fun initListener() {
        // 拨打电话
        requireView().findViewById<RelativeLayout>(R.id.item_telephone).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.item_web).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.item_email).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // The comparison is by reference, which works because findViewById returns the same row
        // view that was registered in initListener.
        if (view == requireView().findViewById<RelativeLayout>(R.id.item_telephone)) {

            callPhone(requireView().findViewById<TextView>(R.id.phone).text.toString())
        } else if (view == requireView().findViewById<RelativeLayout>(R.id.item_web)) {
            // 浏览网页
            val uri = Uri.parse("http://" + getString(R.string.web))
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } else if (view == requireView().findViewById<RelativeLayout>(R.id.item_email)) {
            // 邮件
            activity?.let {
                // Runs only while the fragment is attached to an activity; the subject and body
                // are passed empty.
                sendEmail(
                    it,
                    "", "",
                    requireView().findViewById<TextView>(R.id.email).text.toString()
                )
            }
        }
    }

    fun callPhone(phoneNum: String) {
        // 实现拨打电话
        val intent = Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only fills the number into the dialer, and the user still has to press call,
        // so no call permission is needed.
        intent.setData(Uri.parse("tel:$phoneNum"));
        startActivity(intent);
    }

    fun sendEmail(context: Context, title: String, content: String, address: String) {
        // The mailto URI carries the recipient and, with ACTION_SENDTO, limits the chooser to apps
        // that handle mailto links.
        val uri = Uri.parse("mailto:$address")
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        intent.putExtra(Intent.EXTRA_EMAIL, address)
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TEXT, content)
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from any context that is passed in, not
        // only from an activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(Intent.createChooser(intent, getString(R.string.select_mail)))
    }

}
