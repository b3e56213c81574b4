/*
 * Shows the policy web page in a WebView, with a ViewFlipper that switches between child 0, shown
 * while loading, and child 1, an error text. refreshViews checks the network, turns on JavaScript
 * and shows a wait Snackbar. It then attaches a WebViewClient that dismisses the Snackbar when the
 * page finishes or shows the error text on failure, and loads AppUtils.termsOfServiceUrl. The back
 * button calls the activity's back handling.
 */
package app.fingerprint

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import co.sybera.app.R
import co.sybera.app.view.TextViewBold
import com.google.android.material.snackbar.Snackbar
import app.lock.ViewIds
import app.util.AppUtils
import app.ui.fragment.BaseFragment2

class PrivacyPolicyFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Stays null until initData or onActivityCreated sets it to false. No code here sets it to
     * true, so each refreshViews call after that repeats the load.
     */
    private var isLoading: Boolean? = null

    override fun setListeners() {
        requireView().findViewById<View>(ViewIds.privacy_fragment_back_btn).setOnClickListener(this)
    }

    /**
     * The annotation silences the lint warning for turning on JavaScript in the settings below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun refreshViews() {
        // The load runs whenever isLoading is false. initData and onActivityCreated set it to false.
        if (isLoading == false) {
            val vf = requireView().findViewById<ViewFlipper>(ViewIds.privacy_fragment_flipper)
            vf.displayedChild = 0

            // With no network the WebView is skipped, and the offline message goes into the error
            // child.
            if (AppUtils.instance.isNetworkAvailable(requireBaseActivity())) {

                val url = AppUtils.instance.termsOfServiceUrl

                val webSettings = requireView().findViewById<WebView>(ViewIds.privacy_web_webview).settings
                webSettings.javaScriptEnabled = true

                requireView().findViewById<WebView>(ViewIds.privacy_web_webview).scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY

                val snackbar = Snackbar
                    .make(
                        requireView().findViewById<CoordinatorLayout>(ViewIds.privacy_web_layout),
                        requireContext().getString(R.string.please_wait),
                        Snackbar.LENGTH_SHORT
                    )

                snackbar.show()

                requireView().findViewById<WebView>(ViewIds.privacy_web_webview).webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        snackbar.dismiss()
                    }

                    // The text shown is the description the WebView reports for the failure, so
                    // the message depends on the error.
                    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                        snackbar.dismiss()
                        val vf = requireView().findViewById<ViewFlipper>(ViewIds.privacy_fragment_flipper)
                        vf.displayedChild = 1
                        val errorText = requireView().findViewById<TextViewBold>(ViewIds.privacy_error_text)
                        errorText.text = description
                    }

                    // Loading the link in this same view and returning true keeps navigation
                    // inside this WebView.
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        view.loadUrl(url)
                        return true
                    }
                }

                requireView().findViewById<WebView>(ViewIds.privacy_web_webview).loadUrl(url)
            } else {
                val vf = requireView().findViewById<ViewFlipper>(ViewIds.privacy_fragment_flipper)
                vf.displayedChild = 1
                val errorText = requireView().findViewById<TextViewBold>(ViewIds.privacy_error_text)
                errorText.text = requireContext().getString(R.string.error_connection_offline)
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        isLoading = false
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_policy_privacy
    }

    override fun onClick(v: View) {
        // The clicked view is compared by identity with the back button looked up now, so other
        // views do nothing.
        if (v === requireView()?.findViewById<View>(ViewIds.privacy_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
        }
    }

    override fun getScreenName(): String {
        return TAG
    }

   public override fun onViewCreated(view: View) {

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Resetting the flag here lets the next refreshViews call load the page again.
        isLoading = false
    }

    companion object {
        const val TAG = "SettingPrivacyFragments"
    }
}
