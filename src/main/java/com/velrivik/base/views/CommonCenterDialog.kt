package com.velrivik.base.views

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import com.velrivik.base.R

/**
 * 居中的提示/输入对话框，由Builder创建
 */
class CommonCenterDialog private constructor(context: Context) : Dialog(context) {

    fun interface OnConfirmClickListener {
        fun onConfirm(input: String)
    }

    fun interface OnCancleClickListener {
        fun onCancle()
    }

    /**
     * type 1: a character that is not a letter, a digit or an allowed special character;
     * type 2: a letter or digit outside ASCII.
     */
    fun interface OnErrorInputListener {
        fun onErrorInput(type: Int)
    }

    class Builder(private val context: Context) {
        private var title = ""
        private var content = ""
        private var input = ""
        private var tip = ""
        private var confirm = ""
        private var cancel = ""
        private var hasInput = true
        private var inputDigit = false
        private var specialCharacters: String? = null
        private var confirmListener: OnConfirmClickListener? = null
        private var cancelListener: OnCancleClickListener? = null
        private var errorInputListener: OnErrorInputListener? = null

        fun setTitle(title: String) = apply { this.title = title }

        /** A message. */
        fun setContent(text: String) = apply { content = text }

        /** An input field pre-filled with text, with the tip shown below it. */
        fun setContent(text: String, tip: String) = apply {
            input = text
            this.tip = tip
        }

        fun setConfirm(confirm: String) = apply { this.confirm = confirm }

        fun setCancel(cancel: String) = apply { this.cancel = cancel }

        /** Message only, no input field. */
        fun setNotInput() = apply { hasInput = false }

        fun setInputDigit() = apply { inputDigit = true }

        /** Special characters allowed in the input besides letters and digits; turns on the check. */
        fun setSpecialCharacters(chars: String) = apply { specialCharacters = chars }

        fun setOnConfirmClickListener(listener: OnConfirmClickListener) = apply { confirmListener = listener }

        fun setOnCancleClickListener(listener: OnCancleClickListener) = apply { cancelListener = listener }

        fun setOnErrorInputListener(listener: OnErrorInputListener) = apply { errorInputListener = listener }

        fun build(): CommonCenterDialog {
            val dialog = CommonCenterDialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_common_center)
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(
                    (context.resources.displayMetrics.widthPixels * 0.85f).toInt(),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            dialog.findViewById<TextView>(R.id.dialog_title).apply {
                text = title
                visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
            }
            dialog.findViewById<TextView>(R.id.dialog_content).apply {
                text = content
                visibility = if (content.isEmpty()) View.GONE else View.VISIBLE
            }
            val edit = dialog.findViewById<EditText>(R.id.dialog_input).apply {
                visibility = if (hasInput) View.VISIBLE else View.GONE
                inputType = if (inputDigit) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
                setText(input)
                setSelection(input.length)
            }
            dialog.findViewById<TextView>(R.id.dialog_tip).apply {
                text = tip
                visibility = if (hasInput && tip.isNotEmpty()) View.VISIBLE else View.GONE
            }
            // Empty labels keep the default words from the layout.
            dialog.findViewById<TextView>(R.id.dialog_cancel).apply {
                if (cancel.isNotEmpty()) text = cancel
                setOnClickListener {
                    dialog.dismiss()
                    cancelListener?.onCancle()
                }
            }
            dialog.findViewById<TextView>(R.id.dialog_confirm).apply {
                if (confirm.isNotEmpty()) text = confirm
                // The confirm listener decides whether the dialog is dismissed.
                setOnClickListener {
                    val text = if (hasInput) edit.text.toString() else ""
                    val special = specialCharacters
                    if (special != null) {
                        if (text.any { !it.isLetterOrDigit() && it !in special }) {
                            errorInputListener?.onErrorInput(1)
                            return@setOnClickListener
                        }
                        // The battery stores one byte per character, so only ASCII letters and
                        // digits fit.
                        if (text.any { it.isLetterOrDigit() && it.code > 127 }) {
                            errorInputListener?.onErrorInput(2)
                            return@setOnClickListener
                        }
                    }
                    confirmListener?.onConfirm(text)
                }
            }
            return dialog
        }
    }
}
