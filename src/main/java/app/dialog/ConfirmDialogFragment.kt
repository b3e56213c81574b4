/*
 * Shows a yes/no confirmation on a custom layout and reports the choice through ConfirmListener.
 * One of the two setContent methods and setListener must be called before the dialog is created,
 * because onCreateDialog reads the fields once. The yes button calls onConfirm. The no button, the
 * close text and a back-key release all call onCancel. Any null or empty text, including text
 * never set, is shown as "---".
 */
package app.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.sybera.app.R

/**
 * Confirmation Dialog with 2 buttons - YES and NO
 */
class ConfirmDialogFragment: DialogFragment() {

    private var listener: ConfirmListener? = null
    private var dialog: Dialog? = null
    private var content:  String? = null
    private var yesText: String? = null
    private var noText: String? = null
    private var yesButton: Button? = null
    private var noButton: Button? = null
    private var closeText: TextView? = null
    private var contentText: TextView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog = super.onCreateDialog(savedInstanceState)
        // Outside touches are ignored, so the only ways out are the two buttons, the close text or
        // the back key.
        dialog!!.setCanceledOnTouchOutside(false)

        // This must come before setContentView, because a window feature cannot be requested once
        // content is added.
        dialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setContentView(R.layout.dialog_confirm)
        dialog!!.setOnKeyListener { _, keyCode, event ->
            // One press sends a key-down and a key-up; the listener is told once, on the key-up.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && getListener() != null) {
                getListener()!!.onCancel()
            }
            // The key is not consumed, so the dialog's default back handling still runs after
            // onCancel.
            false
        }
        dialog!!.show()

        // The views exist only after setContentView. A missing id leaves the field null, and that
        // view's setup is skipped.
        this.bindViews()
        yesButton?.setOnClickListener {
            // Dismissing first means the listener runs after the dialog has started closing.
            dismiss()
            getListener()?.onConfirm()
        }

        noButton?.setOnClickListener {
            dismiss()
            getListener()?.onCancel()
        }

        // The close text is treated the same as the no button.
        closeText?.setOnClickListener {
            dismiss()
            getListener()?.onCancel()
        }

        if (content.isNullOrEmpty()) {
            contentText?.text = "---"
        } else {
            contentText?.text = content
        }

        // If neither setter was called, yesText is null and the button shows "---", not "YES".
        if (yesText.isNullOrEmpty()) {
            yesButton?.text = "---"
        } else {
            yesButton?.text = yesText
        }

        if (noText.isNullOrEmpty()) {
            noButton?.text = "---"
        } else {
            noButton?.text = noText
        }
        return dialog!!
    }

    private fun bindViews() {
        yesButton = dialog!!.findViewById(R.id.confirm_btn_yes)
        noButton = dialog!!.findViewById(R.id.confirm_btn_no)
        closeText = dialog!!.findViewById(R.id.confirm_close_x_text)
        contentText = dialog!!.findViewById(R.id.confirm_content_text)
    }

    /**
     * Fixes the labels to "YES" and "NO". Use setContentWithButtons to choose other labels.
     */
    fun setContent(content: String) {
        this.content = content
        this.yesText = "YES"
        this.noText = "NO"
    }

    /**
     * Empty label strings are allowed here; each is shown as "---".
     */
    fun setContentWithButtons(content: String, yes: String, no: String) {
        this.content = content
        this.yesText = yes
        this.noText = no
    }

    private fun getListener(): ConfirmListener? {
        return listener
    }

    /**
     * With no listener set, the buttons still dismiss the dialog, and the back key does nothing
     * beyond the default handling.
     */
    fun setListener(listener: ConfirmListener) {
        this.listener = listener
    }

    interface ConfirmListener {
        fun onConfirm()
        fun onCancel()
    }

}
