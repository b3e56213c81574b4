/*
 * Shows the FAQ page in a WebView, or an error message when the device is offline or the page
 * fails to load. A ViewFlipper switches between the page (child 0) and the error text (child 1).
 * refreshViews loads only while loaded is false, so later refreshes keep the current page. A short
 * please-wait snackbar covers the load and is dismissed when the page finishes or fails. The back
 * button leaves the screen.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.lock.ViewIds
import app.ui.fragment.BaseFragment2
import app.util.AppUtils
import co.sybera.app.R
import co.sybera.app.view.TextViewBold
import com.google.android.material.snackbar.Snackbar

class FaqFragment : BaseFragment2(), View.OnClickListener {

    /**
     * This is false after onCreate or initData, so the page loads once per creation or restore
     * of the fragment.
     */
    var loaded: Boolean? = null

    companion object {
        var faqTag = "SettingFAQFragments"
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_setting_faq_layout
    }

    override fun setListeners() {
        requireView().findViewById<ImageView>(ViewIds.faq_fragment_back_btn).setOnClickListener(this)
    }

    override fun refreshViews() {
        if (loaded == false) {
            loaded = true
            // Each load starts on the page child, so an error view from an earlier load is
            // replaced.
            requireView().findViewById<ViewFlipper>(ViewIds.faq_fragment_flipper).displayedChild = 0

            if (AppUtils.instance.isNetworkAvailable(requireActivity())) {
                val url = AppUtils.instance.getFaqUrl()
                var webSettings = requireView().findViewById<WebView>(ViewIds.faq_web_webview).settings
                // JavaScript is enabled for the FAQ page and for any link it follows inside this
                // view.
                webSettings.javaScriptEnabled = true;
                requireView().findViewById<WebView>(ViewIds.faq_web_webview).scrollBarStyle =
                    View.SCROLLBARS_OUTSIDE_OVERLAY
                val snackbar: Snackbar =
                    Snackbar.make(
                        requireView().findViewById<CoordinatorLayout>(ViewIds.faq_web_layout),
                        resources.getString(R.string.please_wait),
                        Snackbar.LENGTH_SHORT
                    )
                snackbar.show()
                // The client is set before loadUrl, so its snackbar and error callbacks cover the
                // first page load.
                requireView().findViewById<WebView>(ViewIds.faq_web_webview).webViewClient = object : WebViewClient() {
                    // Every link is loaded in this same WebView; returning true tells it the
                    // navigation was handled here rather than passed to another app.
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        view.loadUrl(url)
                        return true
                    }

                    override fun onPageFinished(view: WebView, url: String) {
                        snackbar.dismiss()
                    }

                    // On a load error the snackbar is dismissed and the flipper shows the
                    // description supplied by the WebView.
                    override fun onReceivedError(
                        view: WebView,
                        errorCode: Int,
                        description: String,
                        failingUrl: String
                    ) {
                        snackbar.dismiss()
                        requireView().findViewById<ViewFlipper>(ViewIds.faq_fragment_flipper).displayedChild = 1
                        requireView().findViewById<TextViewBold>(ViewIds.faq_error_text).text = description
                    }
                }
                requireView().findViewById<WebView>(ViewIds.faq_web_webview).loadUrl(url)
            } else {
                // Without a network, no WebView setup happens and the offline message is shown
                // directly.
                requireView().findViewById<ViewFlipper>(ViewIds.faq_fragment_flipper).displayedChild = 1
                requireView().findViewById<TextViewBold>(ViewIds.faq_error_text).text =
                    resources.getString(R.string.error_connection_offline)
            }
        }
    }

    override fun initData(bundle: Bundle?) {
        loaded = false

    }

    override fun onViewCreated(view: View) {

    }

    override fun onClick(btn: View) {
        // Only the back button is wired to this listener.
        if (btn == requireView().findViewById<ImageView>(ViewIds.faq_fragment_back_btn)) {
            requireActivity().onBackPressed()
        }
    }

    override fun getScreenName(): String {
        return faqTag
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loaded = false
    }

}
