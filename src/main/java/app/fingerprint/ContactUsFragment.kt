/*
 * Shows a contact screen with back, call and send buttons, and turns the call and send buttons
 * into system intents. setListeners routes all three buttons to the single onClick, which tells
 * them apart by comparing the clicked view with each looked-up view. The call path checks the
 * CALL_PHONE runtime permission first. If the permission is missing it requests it, and
 * onRequestPermissionsResult replays the call click once it is granted, so the dial starts without
 * a second tap. The send path builds a mailto intent from the email, subject and message fields
 * and hands it to a chooser.
 */
package app.fingerprint

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.lock.ViewIds
import app.ui.fragment.BaseFragment2
import co.sybera.app.R
import co.sybera.app.view.ButtonRegular
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.TextViewRegular

class ContactUsFragment : BaseFragment2(), View.OnClickListener {

    override fun getScreenName(): String = fragmentName

    /**
     * Set to false by initData and onActivityCreated, and set to true on the first refreshViews;
     * only refreshViews reads it, and only to flip it to true.
     */
    private var initialized = false
    /**
     * Ties the CALL_PHONE request made by requestCallPermission to the result handled in
     * onRequestPermissionsResult.
     */
    private val callPermissionRequestCode = 547

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Results with any other request code go to the superclass; this code is consumed here
        // whether or not the permission was granted.
        if (requestCode == callPermissionRequestCode) {
            // An empty grantResults array or a denial leaves things as they are. On a grant, the
            // call button click is re-run through onClick, which now finds the permission present
            // and places the call.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onClick(requireView().findViewById<View>(ViewIds.contact_us_fragment_call_btn))
            }
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun setListeners() {
        requireView().findViewById<ImageView>(ViewIds.contact_us_fragment_back_btn)!!.setOnClickListener(this)
        requireView().findViewById<ButtonRegular>(ViewIds.contact_us_fragment_call_btn)!!.setOnClickListener(this)
        requireView().findViewById<ButtonRegular>(ViewIds.contact_us_fragment_send_btn)!!.setOnClickListener(this)
    }

    private fun requestCallPermission() {
        this.requestPermissions(
            arrayOf(Manifest.permission.CALL_PHONE),
            callPermissionRequestCode
        )
    }

    /**
     * Asks the platform for the current grant state on every call, so a permission revoked in
     * system settings is noticed on the next tap.
     */
    private fun hasCallPermission(): Boolean {
        val permissionStatus =
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CALL_PHONE
            )
        return permissionStatus == PackageManager.PERMISSION_GRANTED
    }

    override fun refreshViews() {
        if (!initialized) {
            initialized = true
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        initialized = false
    }

    override fun getLayoutId(): Int = R.layout.fragment_contact_us

    /**
     * Each branch compares v with a fresh findViewById lookup and returns once it has handled the
     * click, so a view that matches none of the three buttons does nothing.
     */
    override fun onClick(v: View) {
        if (v == requireView().findViewById<ImageView>(ViewIds.contact_us_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
            return
        }

        if (v == requireView().findViewById<ButtonRegular>(ViewIds.contact_us_fragment_call_btn)) {
            val inputManager =
                requireBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the soft keyboard before leaving the screen, using the window token of the
            // activity's decor view.
            inputManager.hideSoftInputFromWindow(requireBaseActivity().window.decorView.windowToken, 0)
            val phone =
                requireView().findViewById<TextViewRegular>(ViewIds.contact_us_fragment_contact_text)!!.text.toString()
            // A blank contact text skips the call entirely, without asking for the permission.
            if (phone.isNotEmpty()) {
                if (!hasCallPermission()) {
                    // No call is made at this point; onRequestPermissionsResult re-enters this
                    // branch after a grant.
                    requestCallPermission()
                } else {
                    try {
                        val callIntent = Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel:$phone")
                        )
                        // The chooser is started only when some activity can handle ACTION_CALL;
                        // otherwise the tap does nothing.
                        if (callIntent.resolveActivity(requireBaseActivity().packageManager) != null) {
                            startActivity(
                                Intent.createChooser(
                                    callIntent,
                                    resources.getString(R.string.detail_alert_call)
                                )
                            )
                        }
                    } catch (exception: Exception) {
                        // Any failure while building or launching the call intent is printed and
                        // swallowed, and the screen stays as it was.
                        exception.printStackTrace()
                    }
                }
            }
            return
        }

        if (v == requireView().findViewById<ButtonRegular>(ViewIds.contact_us_fragment_send_btn)) {
            val inputManager =
                requireBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(requireBaseActivity().window.decorView.windowToken, 0)
            // The address shown on screen becomes the only recipient, wrapped in the
            // single-element array that EXTRA_EMAIL expects.
            val email =
                requireView().findViewById<TextViewRegular>(ViewIds.contact_us_fragment_email_text)!!.text.toString()

            // ACTION_SENDTO with a bare mailto: URI narrows the targets to email apps, while the
            // recipient, subject and body travel as extras rather than in the URI.
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                requireView().findViewById<EditTextRegular>(ViewIds.contact_us_fragment_subject_text)!!.text.toString()
            )
            emailIntent.putExtra(
                Intent.EXTRA_TEXT,
                requireView().findViewById<EditTextRegular>(ViewIds.contact_us_fragment_message_text)!!.text.toString()
            )
            startActivity(Intent.createChooser(emailIntent, "Email via..."))
            return
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initialized = false
    }

    override fun onViewCreated(view: View) {

    }

    companion object {
        /**
         * Tag returned by getScreenName for this screen.
         */
        private var fragmentName = "SettingContactFragments"
    }
}
