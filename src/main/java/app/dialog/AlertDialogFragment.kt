/*
 * Shows a one-button alert on a custom layout. Callers set the message, the button label and the
 * listener before the dialog is created, because onCreateDialog reads those fields only once.
 * onCreateDialog builds the window, binds the views, wires the clicks and fills in the text. The
 * button, the close text and a released back key each end by calling onDismiss. A null or empty
 * string is shown as "---".
 */
package app.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.util.StringUtils
import co.sybera.app.R

/**
 * Alert Dialog with a single button
 */
class AlertDialogFragment: DialogFragment() {

    private var listener: AlertListener? = null
    private var dialog: Dialog? = null
    private var content:  String? = null
    private var buttons: String? = null
    private var yesButton: Button? = null
    private var closeText: TextView? = null
    private var contentText: TextView? = null
    /**
     * Read once in onCreateDialog. When false, it hides the button and lets an outside touch
     * cancel the dialog.
     */
    private var buttonVisible = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog = super.onCreateDialog(savedInstanceState)
        // Keeps the dialog open until the user chooses an explicit close action. The hidden-button
        // case below turns outside touches back on.
        dialog!!.setCanceledOnTouchOutside(false)

        // requestFeature must run before setContentView, otherwise the window rejects it.
        dialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setContentView(R.layout.dialog_alert)
        dialog!!.setOnKeyListener { _, keyCode, event ->
            // One press sends a key-down and a key-up; the listener is told once, on the key-up.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && getListener() != null) {
                getListener()!!.onDismiss()
            }
            // Returning false leaves the key unconsumed, so the dialog's own back handling still
            // runs after the listener is called.
            false
        }
        dialog!!.show()

        // This must follow setContentView so that findViewById can find the views. Any view that
        // is not found stays null, and the safe calls below skip it.
        this.bindViews()
        yesButton?.setOnClickListener {
            // The dialog is dismissed before the listener runs, so the listener never sees it
            // still on screen.
            dismiss()
            getListener()?.onDismiss()
        }

        closeText?.setOnClickListener {
            dismiss()
            getListener()?.onDismiss()
        }

        if (buttons.isNullOrEmpty()) {
            yesButton?.text = "---"
        } else {
            yesButton?.text = StringUtils.toUpper(buttons)
        }

        if (content.isNullOrEmpty()) {
            contentText?.text = "---"
        } else {
            contentText?.text = content
        }

        if (buttons.isNullOrEmpty()) {
            yesButton?.text = "---"
        } else {
            yesButton?.text = StringUtils.toUpper(buttons)
        }

        if (!buttonVisible) {
            dialog!!.setCanceledOnTouchOutside(true)
            yesButton?.visibility = View.GONE
        } else {
            yesButton?.visibility = View.VISIBLE
        }
        return dialog!!
    }

    private fun bindViews() {
        yesButton = dialog!!.findViewById(R.id.alert_btn_yes)
        closeText = dialog!!.findViewById(R.id.alert_close_x_text)
        contentText = dialog!!.findViewById(R.id.alert_content_text)
    }

    /**
     * The values are read only when onCreateDialog runs, so call this before the dialog is shown.
     * For example, setContent("Saved", "ok") shows "Saved" and a label produced by
     * StringUtils.toUpper("ok").
     */
    fun setContent(content: String, btns: String) {
        this.content = content
        this.buttons = btns
    }

    private fun getListener(): AlertListener? {
        return listener
    }

    /**
     * The listener is optional. Without one, every close path still dismisses the dialog but
     * reports nothing.
     */
    fun setListener(listener: AlertListener) {
        this.listener = listener
    }

    interface AlertListener {
        fun onDismiss()
    }

}
