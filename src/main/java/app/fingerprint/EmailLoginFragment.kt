/*
 * Password step of an email login: it greets the account by name, checks that the password field
 * is filled in, and then signs in one of two ways. When the "hub_mode" preference is set, it first
 * fetches a Firebase instance id token and registers a hub with it. Otherwise it sends a regular
 * sign-in. Both success paths write the results to preferences through PrefsUtils, start
 * MainActivity and finish the host activity. Forgot-password sends a reset for loginData's
 * sessionToken. Each sent request is registered with addDisposable and released with
 * removeDisposable in its callbacks.
 */
package app.fingerprint

import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import app.api.AccountResponse
import app.api.BaseResponse
import app.api.HubListResponse
import app.api.HubUserResponse
import app.api.LoginResponse
import app.api.request.ApiRequest
import app.error.SdkException
import app.ui.fragment.BaseFragment2
import app.network.callback.ResponseCallback
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.TextViewBold
import co.sybera.app.view.TextViewRegular
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

/**
 * Password step of email login. loginData must be set through setLoginData or initData before
 * the next icon or forgot-password is tapped, because both paths dereference loginData and its
 * sessionToken with !!.
 */
class EmailLoginFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Publicly readable but set only by performLogin, which replaces it with a fresh ApiRequest on
     * each call.
     */
    var loginRequest: ApiRequest<LoginResponse>? = null
        private set

    /**
     * Built on every performLogin call next to loginRequest, but only registered and sent when
     * hub_mode is true.
     */
    private var hubRequest: ApiRequest<HubUserResponse>? = null

    /**
     * Replaced with a new ApiRequest on each requestPasswordReset call.
     */
    var forgotPasswordRequest: ApiRequest<BaseResponse>? = null
        private set
    private var loginData: AccountResponse? = null
    /**
     * Null until a lifecycle callback runs. initData sets it to true when there is saved state
     * and false otherwise, onActivityCreated then resets it to false, and refreshViews turns
     * false into true.
     */
    private var firstLoad: Boolean? = null

    /**
     * Bundle key shared by onSaveInstanceState and initData to save and restore loginData.
     */
    private val loginDataKey = "LOGIN_LANDING_DATA"

    companion object {
        @JvmField
        var fragmentTag = "EmailLoginFragments"

        /**
         * Every request path calls this with false once it finishes; it only forwards to
         * updateLoadingState and touches no fragment instance.
         */
        fun setLoading(isLoading: Boolean) {
            updateLoadingState(isLoading)

        }

        private fun updateLoadingState(isLoading: Boolean) {

        }


    }

    override fun onSaveInstanceState(outState: Bundle) {
        // loginData may still be null here. initData drops a missing value or one that is not
        // an AccountResponse.
        outState.putSerializable(loginDataKey, loginData)
        super.onSaveInstanceState(outState)

    }


    /**
     * Both tappable views go to this fragment's onClick, which tells them apart by comparing the
     * clicked view with a fresh lookup.
     */
    override fun setListeners() {
        requireView().findViewById<ImageView>(R.id.email_login_fragment_next_icon).setOnClickListener(this)
        requireView().findViewById<TextViewRegular>(R.id.email_login_fragment_forgot_pass_btn).setOnClickListener(this)

        requireView().findViewById<EditTextRegular>(R.id.email_login_fragment_pass_text).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
                // Done on the keyboard is turned into a click on the next icon, so it runs the
                // same validate, network check and login path; other actions return false and keep
                // their default handling.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    onClick(requireView().findViewById<ImageView>(R.id.email_login_fragment_next_icon))
                    return true
                }
                return false
            }
        })

    }

    /**
     * Also restored by initData from saved state, so a value set here survives recreation through
     * onSaveInstanceState.
     */
    fun setLoginData(loginData: AccountResponse) {
        this.loginData = loginData
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_email_login_page
    }

    override fun getScreenName(): String {
        return fragmentTag
    }

    /**
     * Welcome text is the confirm_email_welcome string, a space, then the name, e.g. name "Ana"
     * gives "<welcome> Ana". When loginData is null the view keeps its layout text.
     */
    override fun refreshViews() {
        if (firstLoad == false) {
            firstLoad = true
        }

        if (loginData != null) {
            var loginName = loginData!!.name
            // A null name is replaced with "" because Kotlin string concatenation would otherwise
            // print "null"; an empty name leaves only a trailing space after the greeting.
            if (loginName == null || loginName.isEmpty()) {
                loginName = ""
            }
            val welcomeText = requireContext().resources.getString(R.string.confirm_email_welcome) + " " + loginName
            (requireView().findViewById<TextViewBold>(R.id.email_login_fragment_welcome_text)).text = welcomeText
        }
    }

    /**
     * The underline flag is OR'd into the existing paint flags so flags already set on the view
     * are kept.
     */
    override fun onViewCreated(view: View) {
        (view.findViewById<TextViewRegular>(R.id.email_login_fragment_forgot_pass_btn)).paintFlags = (view.findViewById<TextViewRegular>(R.id.email_login_fragment_forgot_pass_btn)).paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    /**
     * Only a saved value that is an AccountResponse replaces loginData; without saved state,
     * whatever setLoginData stored is kept.
     */
    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            firstLoad = true
            val data = savedInstanceState.getSerializable(loginDataKey)
            if (data != null && data is AccountResponse) {
                loginData = data
            }
        } else {
            firstLoad = false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        firstLoad = false
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * The keyboard is hidden before validation, so it closes even when the empty-password alert
     * follows.
     */
    override fun onClick(view: View?) {
        if (view == requireView().findViewById<ImageView>(R.id.email_login_fragment_next_icon)) {
            requireBaseActivity().hideKeyboard()
            if (validatePassword()) {
                // The network check runs only after validation passes, so an empty password is
                // reported even while offline.
                if (AppUtils.isNetworkAvailable(requireContext())) {
                    performLogin()
                } else {
                    AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.error_connection_offline))
                }
            }
        } else if (view == requireView().findViewById<TextViewRegular>(R.id.email_login_fragment_forgot_pass_btn)) {
            // Forgot-password does not look at the password field; it only needs connectivity.
            if (AppUtils.isNetworkAvailable(requireContext())) {
                requestPasswordReset()
            } else {
                AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.error_connection_offline))
            }
        }
    }

    /**
     * Only emptiness is checked, through InputValidator; on failure the alert is shown here and
     * callers just stop.
     */
    fun validatePassword(): Boolean {
        val valid: Boolean
        if (InputValidator.isViewTextEmpty(requireView().findViewById<EditTextRegular>(R.id.email_login_fragment_pass_text))) {
            valid = false
            AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.error_pass_empty))
        } else {
            valid = true
        }
        return valid
    }

    /**
     * Steps run in this order: listener set, progress shown, request registered, then sent. This
     * way any callback finds a progress dialog to dismiss and a registered request to remove.
     */
    fun requestPasswordReset() {
        forgotPasswordRequest = ApiRequest<BaseResponse>()
        forgotPasswordRequest!!.setListener(object : ResponseCallback<BaseResponse> {
            override fun onError(exception: SdkException) {
                // The request is untracked before the isActivityAlive() check, so it is released even
                // when the fragment has gone and no UI is touched.
                removeDisposable(forgotPasswordRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    if (exception.message != null) {
                        AppUtils.showAlert(requireBaseActivity(), exception.message)
                    }
                    setLoading(false)
                }
            }

            override fun onSuccess(response: BaseResponse) {
                removeDisposable(forgotPasswordRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    // The alert reads confirm_email_forgot_response, " : ", then loginData's
                    // sessionToken, or the unknown string when that token is empty.
                    var previousEmail = loginData!!.sessionToken
                    if (previousEmail == null || previousEmail.isEmpty()) {
                        previousEmail = context!!.resources.getString(R.string.unknown)
                    }
                    val emailSentAlert = context!!.resources.getString(R.string.confirm_email_forgot_response) + " : " + previousEmail
                    AppUtils.showAlert(requireBaseActivity(), emailSentAlert)
                    setLoading(false)
                }
            }
        })
        AppUtils.showProgress(requireContext())
        addDisposable(forgotPasswordRequest)
        forgotPasswordRequest!!.forgotPassword2(loginData!!.sessionToken!!)
    }

    /**
     * Both requests get their listeners first, then hub_mode picks which single one is sent.
     */
    fun performLogin() {
        loginRequest = ApiRequest<LoginResponse>()
        loginRequest!!.setListener(object : ResponseCallback<LoginResponse> {
            override fun onError(exception: SdkException) {
                removeDisposable(loginRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    // A failed login clears the password field, so the user must retype it before
                    // the next attempt.
                    requireView().findViewById<EditTextRegular>(R.id.email_login_fragment_pass_text).setText("")
                    if (exception.message != null) {
                        AppUtils.showAlert(requireBaseActivity(), exception.message)
                    }
                    setLoading(false)
                }
            }

            override fun onSuccess(response: LoginResponse) {
                removeDisposable(loginRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()

                        // Profile fields, token and refresh_token go into preferences under fixed
                        // keys, and is_login_with_scoial is reset to false.
                        PrefsUtils.putStringPref(context,"username", response.name)
                        PrefsUtils.putStringPref(context,"userphone", response.phone)
                        PrefsUtils.putStringPref(context,"useremail", response.email)
                        PrefsUtils.putStringPref(context,"usergender", response.gender)
                        PrefsUtils.putStringPref(context,"useravatar", response.avatar)
                        PrefsUtils.putStringPref(context, "token", response.token)
                        // uid is force-unwrapped, so a response without one throws here.
                        PrefsUtils.putIntPref(context,"open_id", response.uid!!)
                        PrefsUtils.putStringPref(context,"refresh_token", response.refreshToken)
                        PrefsUtils.putBooleanPref(context,"is_login_with_scoial",false)
                        // The hub check is not tracked and does not check isActivityAlive(). own_hub is
                        // written whenever it completes, which can be after MainActivity has
                        // started and this activity has finished.
                        var homeOwnerRequest = ApiRequest<HubListResponse>()
                        homeOwnerRequest.setListener(object : ResponseCallback<HubListResponse> {
                            override fun onError(exception: SdkException) {
                                AppUtils.logMessage(Log.INFO, exception.message)
                            }

                            override fun onSuccess(response: HubListResponse) {

                                AppUtils.logMessage(Log.INFO, "List Hub Successful")
                                val hubs = response!!.hubs
                                // own_hub is true for a non-empty hub list and false for an empty
                                // one; a null list throws.
                                if (!hubs!!.isEmpty()) {
                                    PrefsUtils.putBooleanPref(context,"own_hub", true)
                                } else {
                                    PrefsUtils.putBooleanPref(context,"own_hub", false)
                                }

                            }
                        })
                        homeOwnerRequest!!.listHubs()
                        // Navigation does not wait for listHubs: MainActivity starts and this
                        // activity finishes right after the hub check is sent.
                        setLoading(false)
                        MainActivity.startFromActivity(requireBaseActivity())
                        requireBaseActivity().finish()
                }
            }


        })

        hubRequest = ApiRequest<HubUserResponse>()
        hubRequest!!.setListener(object : ResponseCallback<HubUserResponse> {
            override fun onError(exception: SdkException) {
                removeDisposable(hubRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    if (exception.message != null) {
                        AppUtils.showAlert(requireBaseActivity(), exception.message)
                    }
                }
                // setLoading(false) runs even when the activity is gone, unlike the alert and
                // dismissal above.
                setLoading(false)
            }

            override fun onSuccess(response: HubUserResponse) {
                removeDisposable(hubRequest)
                AppUtils.dismissProgress()
                AppUtils.logMessage(Log.INFO, "Hub ID = " + response!!.hubId)
                // hub_id is stored as text from the numeric hubId, and open_id is replaced by the
                // hub's userId.
                PrefsUtils.putStringPref(context,"hub_id", response.hubId!!.toString())
                PrefsUtils.putIntPref(context,"open_id", response.userId!!)
                // token is overwritten with hub_token, which was saved just before addHub was
                // sent, so after a hub login token holds the Firebase instance id token.
                PrefsUtils.putStringPref(context,"token", PrefsUtils.getStringPref(context,"hub_token"))
                setLoading(false)
                MainActivity.startFromActivity(requireBaseActivity())
                requireBaseActivity().finish()
            }
        })

        // Read from the application context, so it does not depend on this fragment being
        // attached.
        val hubMode = PrefsUtils.getBooleanPref(App.getAppContext(),"hub_mode")

        // sessionToken and password are read now, before the asynchronous token fetch, so addHub
        // uses these values even if the field changes while it waits.
        val sessionToken = loginData!!.sessionToken
        val password = (requireView().findViewById<EditTextRegular>(R.id.email_login_fragment_pass_text)).text.toString()
        //Add Hub
        if (hubMode){
            AppUtils.showProgress(requireContext())
            addDisposable(hubRequest)

            // The instance id token arrives asynchronously and is sent to addHub as the first
            // argument. A failed task dismisses the progress dialog and shows an alert.
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    if (task.isSuccessful) {

                        var refreshedToken = task.result!!.token
                        // Saved before addHub is sent because the hub success callback copies
                        // hub_token into token.
                        PrefsUtils.putStringPref(context,"hub_token", refreshedToken)
                        hubRequest!!.addHub(refreshedToken, sessionToken!!, password,"","","")
                    }
                    else{
                        removeDisposable(hubRequest)
                        if (isActivityAlive()) {
                            AppUtils.dismissProgress()
                            AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.error_conn_generic))
                        }
                        setLoading(false)
                    }
                }

            })

        } else {
            // Regular path: progress and registration happen before signInRegular2 so
            // loginRequest's callbacks can undo both.
            AppUtils.showProgress(requireContext())
            addDisposable(loginRequest)
            loginRequest!!.signInRegular2(sessionToken!!, password)

        }
    }
}
