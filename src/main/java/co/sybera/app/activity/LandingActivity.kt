/*
 * Hosts the login flow inside login_content_layout. LandingFragment is placed there once per
 * instance, and other fragments are swapped in through showFragment. Back presses and keyboard
 * visibility are forwarded to whatever listeners the fragments set. Keyboard state is worked out
 * on every global layout pass, and the companion exposes the current instance to other code.
 */
package co.sybera.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import co.sybera.app.R
import co.sybera.app.base.BaseActivity

import app.lock.ViewIds
import app.ui.fragment.BaseFragment2
import app.fingerprint.LandingFragment
import app.util.AppUtils
import app.util.ViewUtils

class LandingActivity : BaseActivity() {

    /**
     * Stops initViews from replacing the content a second time in the same instance; onCreate
     * clears it.
     */
    private var contentShown = false
    var backListener: BackPressListener? = null
    var keyboardListener: KeyboardListener? = null

    override fun getLayoutResId(): Int = R.layout.activity_login

    override fun initListeners() {
        // This runs on every layout pass and does nothing until keyboardListener is set, so
        // listeners get repeated calls. For example, if dpToPx(100) rounds to 275, a diff of 300
        // reports shown with 300, while a diff of 120 reports hidden.
        findViewById<LinearLayout>(ViewIds.login_root_layout).viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (keyboardListener != null) {
                            val rootView = findViewById<LinearLayout>(ViewIds.login_root_layout).rootView
                            val rootLayout = findViewById<LinearLayout>(ViewIds.login_root_layout)
                            val diff = rootView.height - rootLayout.height
                            // A height difference above 100dp is treated as an open keyboard
                            val sizeThreshold = Math.round(ViewUtils.dpToPx(100).toDouble())
                            AppUtils.instance.logMessage(Log.ERROR, "keyboard threshold : $sizeThreshold")
                            if (diff > sizeThreshold) {
                                keyboardListener!!.onKeyboardShown(diff)
                            } else {
                                keyboardListener!!.onKeyboardHidden()
                            }
                        }
                    }
                })
    }

    fun showFragment(fragment: BaseFragment2) {
        // Differs from the initial LandingFragment placement only in passing true, where initViews
        // passes false.
        replaceFragment(R.id.login_content_layout, fragment, true)
    }

    override fun initViews() {
        if (!contentShown) {
            contentShown = true
            replaceFragment(R.id.login_content_layout, LandingFragment(), false)
        }
    }

    override fun startLoading() {

    }

    override fun onBackPressed() {
        // A set backListener takes over the whole back press; the default behaviour runs only when
        // it is null.
        if (backListener != null) {
            backListener!!.onBack()
        } else {
            super.onBackPressed()
        }
    }

    interface BackPressListener {
        fun onBack()
    }

    interface KeyboardListener {
        fun onKeyboardShown(diff: Int)
        fun onKeyboardHidden()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Holds the most recently created instance until it is destroyed. It is set before
        // super.onCreate.
        instance = this
        contentShown = false
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only if no newer instance has since taken the slot.
        if (instance === this) {
            instance = null
        }
    }

    companion object {

        var instance: LandingActivity? = null

        fun start(baseActivity: BaseActivity) {
            baseActivity
                    .startActivityWithTransition(Intent(baseActivity, LandingActivity::class.java))
        }

        /**
         * Uses plain startActivity for callers that are not a BaseActivity, so no transition is
         * applied.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, LandingActivity::class.java))
        }
    }
}
