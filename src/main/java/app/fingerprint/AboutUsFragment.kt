/*
 * Shows a web page in an embedded WebView, with a ViewFlipper that switches between child 0, shown
 * while loading, and child 1, an error text. refreshViews does the work: it checks the network,
 * turns on JavaScript, shows a short wait Snackbar, attaches a WebViewClient that hides the
 * Snackbar when the page finishes or flips to the error text on failure, and then loads the URL
 * from AppUtils. The isLoading flag, reset by initData and onActivityCreated, lets one
 * refreshViews call start the load. The back button is the only click target and calls the
 * activity's back handling.
 */
package app.fingerprint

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

class AboutUsFragment : BaseFragment2(), View.OnClickListener {

    private var isLoading: Boolean? = null

 
    override fun setListeners() {
        requireView().findViewById<View>(ViewIds.about_us_fragment_back_btn)
            .setOnClickListener(this)
    }


    override fun refreshViews() {
        // isLoading starts null and is set to false only in initData and onActivityCreated. The load runs only
        // while it is false, and it is set to true at once, so later refreshViews calls do not
        // reload the page until one of those resets it.
        if (isLoading == false) {
            isLoading = true
            val vf = requireView().findViewById<ViewFlipper>(ViewIds.about_us_fragment_flipper)
            // Child 0 is shown first, so an error left from an earlier attempt is cleared before
            // the new load starts.
            vf.displayedChild = 0

            // With no network the WebView is not touched, and the offline message goes straight
            // into the error child.
            if (AppUtils.instance.isNetworkAvailable(requireBaseActivity())) {
                val url = AppUtils.instance.getAboutUsUrl()

                val webSettings = requireView().findViewById<WebView>(ViewIds.about_us_web_webview).settings
                webSettings.javaScriptEnabled = true

                requireView().findViewById<WebView>(ViewIds.about_us_web_webview).scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY

                val snackbar = Snackbar
                    .make(
                        requireView().findViewById<CoordinatorLayout>(ViewIds.about_us_web_layout),
                        requireContext().getString(R.string.please_wait),
                        Snackbar.LENGTH_SHORT
                    )
                snackbar.show()
                // The client is set before loadUrl below so that its callbacks cover this load,
                // and the Snackbar captured here is the one they dismiss.
                requireView().findViewById<WebView>(ViewIds.about_us_web_webview).webViewClient =
                    object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) {
                            snackbar.dismiss()
                        }

                        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                            // This callback can arrive after the page request has been running for
                            // a while, so the views are touched only when isActivityAlive() returns
                            // true.
                            if (isActivityAlive()) {
                                snackbar.dismiss()
                                val vf = requireView().findViewById<ViewFlipper>(ViewIds.about_us_fragment_flipper)
                                vf.displayedChild = 1
                                val errorText = requireView().findViewById<TextViewBold>(ViewIds.about_us_error_text)
                                errorText.text = description
                            }
                        }

                        // Loading the link in this same view and returning true keeps every
                        // followed link inside this WebView.
                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                            view.loadUrl(url)
                            return true
                        }
                    }

                requireView().findViewById<WebView>(ViewIds.about_us_web_webview).loadUrl(url)

            } else {
                val vf = requireView().findViewById<ViewFlipper>(ViewIds.about_us_fragment_flipper)
                vf.displayedChild = 1

                val errorText = requireView().findViewById<TextViewBold>(ViewIds.about_us_error_text)
                errorText.text = requireContext().getString(R.string.error_connection_offline)
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        isLoading = false
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_setting_about_us
    }

    override fun onClick(v: View) {
        // The clicked view is compared by identity with the back button looked up now, so clicks
        // from any other view do nothing.
        if (v === requireView()?.findViewById<View>(ViewIds.about_us_fragment_back_btn)) {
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
        // Resetting the flag here lets a later refreshViews start a new load even after an earlier
        // load has set it to true.
        isLoading = false
    }

    companion object {
        const val TAG = "SettingAboutUsFragments"
    }
}
