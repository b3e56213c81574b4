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
import app.base.BaseFragment2

/**
 * Shows the page from AppUtils.instance.termsOfServiceUrl in a WebView. Flipper child 0 holds the
 * web content and child 1 holds the error text.
 */
class PrivacyPolicyFragment : BaseFragment2(), View.OnClickListener {

    private var isLoading: Boolean? = null

    override fun setListeners() {
        c0().findViewById<View>(ViewIds.privacy_fragment_back_btn).setOnClickListener(this)
    }

    /**
     * Silences the lint warning about turning on JavaScript below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun loadContent() {
        // The load runs whenever isLoading is false. onCreate and z0 set it to false.
        if (isLoading == false) {
            val vf = c0().findViewById<ViewFlipper>(ViewIds.privacy_fragment_flipper)
            // Each attempt starts on child 0, so an earlier error view is cleared.
            vf.displayedChild = 0

            if (AppUtils.instance.isNetworkAvailable(getBaseActivity())) {

                val url = AppUtils.instance.termsOfServiceUrl

                val webSettings = c0().findViewById<WebView>(ViewIds.privacy_web_webview).settings
                webSettings.javaScriptEnabled = true

                c0().findViewById<WebView>(ViewIds.privacy_web_webview).scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY

                val snackbar = Snackbar
                    .X(
                        c0().findViewById<CoordinatorLayout>(ViewIds.privacy_web_layout),
                        T().getString(R.string.please_wait),
                        Snackbar.LENGTH_SHORT
                    )

                snackbar.N()

                c0().findViewById<WebView>(ViewIds.privacy_web_webview).webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        snackbar.s()
                    }

                    // Switches to the error child and shows the WebView's own error description.
                    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                        snackbar.s()
                        val vf = c0().findViewById<ViewFlipper>(ViewIds.privacy_fragment_flipper)
                        vf.displayedChild = 1
                        val errorText = c0().findViewById<TextViewBold>(ViewIds.privacy_error_text)
                        errorText.text = description
                    }

                    // Loading the URL here and returning true keeps followed links inside this
                    // WebView.
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        view.loadUrl(url)
                        return true
                    }
                }

                c0().findViewById<WebView>(ViewIds.privacy_web_webview).loadUrl(url)
            } else {
                // When offline, the page is never requested and the connection message is shown
                // instead.
                val vf = c0().findViewById<ViewFlipper>(ViewIds.privacy_fragment_flipper)
                vf.displayedChild = 1
                val errorText = c0().findViewById<TextViewBold>(ViewIds.privacy_error_text)
                errorText.text = T().getString(R.string.error_connection_offline)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        isLoading = false
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_policy_privacy
    }

    override fun onClick(v: View) {
        if (v === c0()?.findViewById<View>(ViewIds.privacy_fragment_back_btn)) {
            getBaseActivity().onBackPressed()
        }
    }

    override fun getTitle(): String {
        return TAG
    }

   public override fun onViewCreated(view: View) {

    }

    override fun z0(savedInstanceState: Bundle?) {
        super.z0(savedInstanceState)
        isLoading = false
    }

    companion object {
        const val TAG = "SettingPrivacyFragments"
    }
}
