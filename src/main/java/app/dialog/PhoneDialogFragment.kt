/*
 * Shows a custom-layout dialog that asks for a phone number and passes the typed text to
 * PhoneListener.onSubmit. setListener must be called before the confirm button is pressed. A press
 * hides the keyboard, then checks whether the field is empty. An empty field keeps the dialog open
 * with a toast. Otherwise the dialog is dismissed and the text is handed on.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import app.util.AppUtils
import app.util.InputValidator
import co.sybera.app.R

class PhoneDialogFragment : DialogFragment() {

    private var listener: PhoneListener? = null
    private var dialog: Dialog? = null
    private var phoneInput: EditText? = null
    private var confirmButton: Button? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builds a plain Dialog on the host activity, so requireActivity throws if the fragment is
        // not attached.
        dialog = Dialog(requireActivity())
        dialog!!.setCanceledOnTouchOutside(false)

        // Uses non-null assertions, unlike the other dialogs, so a dialog without a window would
        // throw here.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setContentView(R.layout.dialog_phone_layout)
        dialog!!.show()

        this.bindViews()

        confirmButton?.setOnClickListener {
            // The keyboard is hidden on every press, whether or not the input passes the check.
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(getPhoneInput()!!.windowToken, 0)

            if (InputValidator.instance.isViewTextEmpty(getPhoneInput())) {
                // The dialog stays open so the user can type a number and press again.
                AppUtils.instance.showToast("Please fill this text first!")
            } else {
                dismiss()
                // The text is passed exactly as typed; nothing in this class trims or reformats
                // it.
                getListener()?.onSubmit(getPhoneInput()!!.text.toString())
            }
        }

        return dialog!!
    }

    private fun bindViews() {
        confirmButton = dialog!!.findViewById(R.id.phone_btn_yes)
        phoneInput = dialog!!.findViewById(R.id.phone_user_text)
    }

    private fun getPhoneInput(): EditText? {
        return phoneInput
    }

    private fun getListener(): PhoneListener? {
        return listener
    }

    fun setListener(listener: PhoneListener) {
        this.listener = listener
    }

    interface PhoneListener {
        fun onSubmit(phone: String)
    }
}
