/*
 * Runs the landing screen's three ways to log in: a typed username, Facebook and Google. A
 * username goes to checkUserName2, and the reply picks an alert, EmailLoginFragment or
 * RegisterFragment. Each social path builds an unregistered AccountResponse from the provider's
 * profile. With the hub_mode preference set, it then fetches a Firebase instance ID token and
 * calls addHub. Otherwise it calls a server sign-in, whose reply either stores the session and
 * opens MainActivity or opens RegisterFragment. onCreate builds callbackManager and
 * googleSignClient, which setListeners, refreshViews, onClick and onActivityResult all use, so it
 * must run before them.
 */
package app.fingerprint

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.Switch
import app.lock.ViewIds
import app.api.request.ApiRequest
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.error.SdkException
import app.api.AccountResponse
import app.api.HubListResponse
import app.api.HubUserResponse
import app.api.KeyListResponse2
import app.api.LoginResponse
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import app.util.StringUtils
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.activity.LandingActivity
import co.sybera.app.activity.MainActivity
import co.sybera.app.service.NewportHub
import co.sybera.app.view.EditTextRegular
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import org.json.JSONException
import org.json.JSONObject

class LandingFragment : BaseFragment2(), View.OnClickListener, LandingActivity.KeyboardListener {

    /**
     * Passed to addDisposable before the request is sent and to removeDisposable in both
     * callbacks.
     */
    private var usernameRequest: ApiRequest<AccountResponse>? = null
    /**
     * Shared by onSocialLogin and onGoogleLogin. Each call replaces it with a new request, and
     * both callbacks pass whatever the field holds at that moment to removeDisposable.
     */
    private var socialRequest: ApiRequest<LoginResponse>? = null
    /**
     * Compared with == false, so null behaves like true and skips the provider sign-out block in
     * refreshViews. It is only null before onCreate or initData sets it.
     */
    private var loginAttempted: Boolean? = null
    /**
     * Built in onCreate with an ID-token and email request. refreshViews uses it to sign out and
     * onClick uses it for the sign-in intent, both through force-unwraps.
     */
    private var googleSignClient: GoogleSignInClient? = null
    /**
     * onActivityResult matches this code to send a result to Google handling; every other code
     * goes to callbackManager.
     */
    private val googleSignInRequestCode = 985
    /**
     * Facebook's result dispatcher. The LoginButton callback is registered against it, and
     * onActivityResult forwards every non-Google result to it.
     */
    private var callbackManager: CallbackManager? = null

    override fun getScreenName(): String = LandingFragment.title

    override fun getLayoutId(): Int = R.layout.fragment_landing_page

    /**
     * Wires the three image buttons to onClick, makes the keyboard's Done action act as a tap on
     * the next icon, and registers the Facebook result callback. callbackManager is already set at
     * this point because onCreate creates it.
     */
    override fun setListeners() {
        requireView().findViewById<ImageView>(ViewIds.landing_fragment_next_icon)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.landing_fragment_facebook_btn)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.landing_fragment_gplus_btn)
            .setOnClickListener(this)
        requireView().findViewById<EditTextRegular>(ViewIds.landing_fragment_username_text)
            .setOnEditorActionListener { v, actionId, event ->
                return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The view is looked up again and passed as is, so onClick's when matches it
                    // by equality with the next icon.
                    onClick(requireView().findViewById<ImageView>(ViewIds.landing_fragment_next_icon))
                    true
                } else
                    false
            }
        // onClick triggers this button with performClick when no current Facebook token exists,
        // and a successful login comes back here.
        requireView().findViewById<LoginButton>(ViewIds.landing_fragment_facebook_login)
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    // A fresh login continues the same way as a reused token, through
                    // onFacebookToken.
                    onFacebookToken(loginResult.accessToken)
                }

                override fun onCancel() {
                }

                override fun onError(exception: FacebookException) {
                    // Errors are only logged. No alert is shown, and no progress indicator has
                    // been started on this path yet.
                    AppUtils.getInstance().logDebug("FB ERROR : " + exception.message)
                }
            })
    }

    /**
     * The keyboard listener is cleared so a paused fragment gets no keyboard events.
     * refreshViews registers it again.
     */
    override fun onPause() {
        super.onPause()
        AppUtils.getInstance().logDebug("Fragment is Pauses")
        (requireBaseActivity() as LandingActivity).keyboardListener = null
    }

    override fun refreshViews() {
        // A pending force_logout flag is consumed here. Both it and hub_mode are reset to false
        // before the session-invalid alert, so the alert shows once for each time the flag is set.
        if (PrefsUtils.getBooleanPref(requireBaseActivity(), "force_logout")) {
            PrefsUtils.putBooleanPref(
                App.getAppContext(),
                "force_logout",
                false
            )
            PrefsUtils.putBooleanPref(
                App.getAppContext(),
                "hub_mode",
                false
            )
            AppUtils.getInstance()
                .showAlert(requireBaseActivity(), resources.getString(R.string.session_invalid))
        }
        // loginAttempted starts false in onCreate and initData. The first resume signs out of
        // both providers, so the user picks an account again, and later resumes skip this. The
        // Facebook DELETE on /me/permissions revokes the app's grants, and LogoutCallback then
        // clears the local session.
        if (loginAttempted == false) {
            loginAttempted = true
            // Revoking needs both a network connection and a current Facebook token; without
            // either, the Facebook session is left as it is.
            if (AppUtils.getInstance().isNetworkAvailable(context!!) && AccessToken.getCurrentAccessToken() != null) {
                val request = GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/permissions/",
                    null,
                    HttpMethod.DELETE,
                    LogoutCallback
                )
                request.executeAsync()
            }
            // The Google client from onCreate signs out only when a last signed-in account is
            // cached.
            if (GoogleSignIn.getLastSignedInAccount(context) != null) {
                googleSignClient!!.signOut()
            }
        }
        // Shows the header image and registers the keyboard listener again. This undoes what
        // onPause and onKeyboardShown change, and it runs on every refresh whether or not the
        // sign-out block ran.
        requireView().findViewById<ImageView>(ViewIds.fragment_landing_content_image).visibility =
            View.VISIBLE
        (requireBaseActivity() as LandingActivity).keyboardListener = this
    }

    override fun initData(state: Bundle?) {
        // Resets the flag so the next refreshViews runs the provider sign-out block again.
        loginAttempted = false
    }

    override fun onViewCreated(view: View) {
        // Asks Facebook for the email permission and ties the button to this fragment, so the
        // login's activity result arrives in this fragment's onActivityResult.
        view.findViewById<LoginButton>(ViewIds.landing_fragment_facebook_login)
            .setPermissions("email")
        view.findViewById<LoginButton>(ViewIds.landing_fragment_facebook_login)
            .setFragment(this@LandingFragment)
    }

    override fun onClick(v: View?) {
        // Decides which view was tapped by comparing it with each button looked up again from the
        // view. A view that matches none of them is ignored.
        when (v) {
            requireView().findViewById<ImageView>(ViewIds.landing_fragment_next_icon) -> {
                requireBaseActivity().hideKeyboard()
                // Empty input already showed its alert inside validateUsername, so this branch
                // simply stops on false.
                if (validateUsername()) {
                    if (AppUtils.getInstance().isNetworkAvailable(context!!)) {
                        val hubSwitch =
                            requireView().findViewById<Switch>(ViewIds.landing_fragment_hub_switch)
                        // The hub switch state is saved as hub_mode only on this username path,
                        // before the check is sent. The social branches read the saved value and
                        // never write it.
                        PrefsUtils.putBooleanPref(
                            App.getAppContext(),
                            "hub_mode",
                            hubSwitch.isChecked()
                        )
                        requestUsernameLogin()
                    } else {
                        AppUtils.getInstance().showAlert(
                            requireBaseActivity(),
                            resources.getString(R.string.error_connection_offline)
                        )
                    }
                }
            }
            requireView().findViewById<ImageView>(ViewIds.landing_fragment_facebook_btn) -> {
                requireBaseActivity().hideKeyboard()
                // proceed turns true only when the network check passes. When offline, the alert
                // is the only effect.
                var proceed = false
                if (!AppUtils.getInstance().isNetworkAvailable(requireBaseActivity())) {
                    AppUtils.getInstance()
                        .showAlert(
                            requireBaseActivity(),
                            resources.getString(R.string.error_connection_offline)
                        )
                } else {
                    proceed = true
                }
                if (proceed) {
                    // An existing Facebook token is reused. Otherwise the hidden LoginButton
                    // starts the login, and its result comes back through the callback registered
                    // in setListeners.
                    var fbAccessToken: AccessToken? = AccessToken.getCurrentAccessToken()
                    if (fbAccessToken != null) {
                        onFacebookToken(fbAccessToken)
                    } else {
                        requireView().findViewById<LoginButton>(ViewIds.landing_fragment_facebook_login)
                            .performClick()
                    }
                }
            }
            requireView().findViewById<ImageView>(ViewIds.landing_fragment_gplus_btn) -> {
                requireBaseActivity().hideKeyboard()
                // Same offline gate as the Facebook branch.
                var proceed = false
                if (!AppUtils.getInstance().isNetworkAvailable(requireBaseActivity())) {
                    AppUtils.getInstance()
                        .showAlert(
                            requireBaseActivity(),
                            resources.getString(R.string.error_connection_offline)
                        )
                } else {
                    proceed = true
                }
                if (proceed) {
                    // A cached Google account is used directly. Otherwise the sign-in intent is
                    // launched, and its result returns through onActivityResult with
                    // googleSignInRequestCode.
                    val account = GoogleSignIn.getLastSignedInAccount(context)
                    if (account != null) {
                        loginWithGoogle(account)
                    } else {
                        val signInIntent = googleSignClient!!.getSignInIntent()
                        startActivityForResult(signInIntent, googleSignInRequestCode)
                    }
                }
            }
        }
    }

    /**
     * Fetches the user's profile with a Graph me request and, if it parses, turns it into an
     * unregistered AccountResponse for onSocialLogin. The progress indicator is dismissed as soon
     * as a reply arrives while the activity is alive. A null body or a failed parse then stops
     * silently, with no alert.
     */
    private fun onFacebookToken(accessToken: AccessToken) {
        AppUtils.getInstance().showProgress(requireBaseActivity())
        val request = GraphRequest.newMeRequest(
            accessToken,
            GraphRequest.GraphJSONObjectCallback { jsonObject, response ->
                if (isActivityAlive()) {
                    AppUtils.getInstance().dismissProgress()
                    AppUtils.getInstance().logMessage(Log.ERROR, response.toString())
                    if (jsonObject != null) {
                        val bundle = parseFacebookBundle(jsonObject)
                        if (bundle != null) {
                            // A non-null bundle always holds idFacebook, because
                            // parseFacebookBundle gives up and returns null when the id is
                            // missing.
                            val idFb = bundle.getString("idFacebook")
                            // Each missing optional field becomes an empty string through
                            // nullToEmpty.
                            val email = StringUtils.nullToEmpty(
                                bundle.getString(
                                    "email"
                                )
                            )
                            val firstName = StringUtils.nullToEmpty(
                                bundle.getString(
                                    "first_name"
                                )
                            )
                            val lastName = StringUtils.nullToEmpty(
                                bundle.getString(
                                    "last_name"
                                )
                            )
                            val gender = StringUtils.nullToEmpty(
                                bundle.getString(
                                    "gender"
                                )
                            )
                            val dataResponse = AccountResponse()
                            dataResponse.isRegistered = false
                            dataResponse.isVerified = false
                            // With last_name missing, this gives the first name followed by a
                            // single trailing space.
                            dataResponse.name = "$firstName $lastName"
                            dataResponse.fbId = idFb
                            // The token from the login, not anything in the profile reply, is kept
                            // for the server sign-in or addHub to send.
                            dataResponse.fbToken = accessToken.token
                            dataResponse.googleToken = null
                            dataResponse.email = email
                            dataResponse.clearState(gender)
                            dataResponse.sessionToken = ""
                            onSocialLogin(dataResponse)
                        }
                    }
                }
            })
        // The fields parameter names exactly which profile keys the me request asks for; birthday
        // is not among them.
        val parameters = Bundle()
        parameters.putString(
            "fields",
            "id, email,first_name, last_name,gender"
        )
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * Completes a Facebook login from the AccountResponse built by onFacebookToken, which is its
     * only caller. With hub_mode set, it registers a hub via addHub. Otherwise it calls
     * signInFacebook2; a registered and verified reply stores the session in preferences and opens
     * MainActivity, and any other reply opens RegisterFragment with the provider data.
     */
    private fun onSocialLogin(accountResponse: AccountResponse) {
        socialRequest = ApiRequest()
        socialRequest!!.setListener(object :
            ResponseCallback<LoginResponse> {
            override fun onSuccess(response: LoginResponse) {
                removeDisposable(socialRequest)
                if (isActivityAlive()) {
                    AppUtils.getInstance().dismissProgress()
                    // Each flag counts only when both the reply and the flag are non-null and
                    // true; null at either level reads as false.
                    val isRegistered =
                        if (response == null) false else if (response.isRegistered == null) false else response.isRegistered!!
                    val isVerified =
                        if (response == null) false else if (response.isVerified == null) false else response.isVerified!!
                    // Both flags must hold before the session is stored. A registered but
                    // unverified user is sent to registration, the same as a new one.
                    if (isRegistered && isVerified) {
                        PrefsUtils.putStringPref(
                            context,
                            "username",
                            response.name
                        )
                        PrefsUtils.putStringPref(
                            context,
                            "userphone",
                            response.phone
                        )
                        PrefsUtils.putStringPref(
                            context,
                            "useremail",
                            response.email
                        )
                        PrefsUtils.putStringPref(
                            context,
                            "usergender",
                            response.gender
                        )
                        PrefsUtils.putStringPref(
                            context,
                            "useravatar",
                            response.avatar
                        )
                        PrefsUtils.putStringPref(
                            context,
                            "token",
                            response.token
                        )
                        PrefsUtils.putIntPref(
                            context,
                            "open_id",
                            response.uid!!
                        )
                        PrefsUtils.putStringPref(
                            context,
                            "refresh_token",
                            response.refreshToken
                        )
                        // Set true only on a successful social sign-in; the key is used exactly as
                        // spelled.
                        PrefsUtils.putBooleanPref(
                            context,
                            "is_login_with_scoial",
                            true
                        )

                        // The hub list is sent without waiting. MainActivity starts right away,
                        // and own_hub is written whenever the reply comes: true for a non-empty
                        // list, false for an empty one.
                        var listHubApiRequest: ApiRequest<HubListResponse> = ApiRequest()
                        listHubApiRequest.setListener(object :
                            ResponseCallback<HubListResponse> {
                            override fun onSuccess(response: HubListResponse) {
                                AppUtils.getInstance().logMessage(Log.INFO, "List Hub Successful")
                                if (!response.hubs!!.isEmpty()) {
                                    PrefsUtils.putBooleanPref(
                                        context,
                                        "own_hub",
                                        true
                                    )
                                } else {
                                    PrefsUtils.putBooleanPref(
                                        context,
                                        "own_hub",
                                        false
                                    )
                                }
                            }

                            override fun onError(error: SdkException) {
                                // A failed hub list is only logged, and own_hub keeps its previous
                                // value.
                                AppUtils.getInstance().logMessage(Log.INFO, error.message)
                            }

                        })

                        listHubApiRequest.listHubs()
                        MainActivity.startFromActivity(requireBaseActivity())
                        requireBaseActivity().finish()
                    } else {
                        // The provider data, not the server reply, goes to registration, so the
                        // form starts from the profile fields and the social id and token.
                        LandingActivity.instance!!.showFragment(RegisterFragment().also {
                            it.setRegisterData(accountResponse)
                        })
                    }
                }
            }

            override fun onError(error: SdkException) {
                removeDisposable(socialRequest)
                if (isActivityAlive()) {
                    AppUtils.getInstance().dismissProgress()
                    // An error without a message falls back to a fixed text, so an alert always
                    // appears.
                    if (error.message != null) {
                        AppUtils.getInstance().showAlert(
                            requireBaseActivity(),
                            error.message
                        )
                    } else {
                        AppUtils.getInstance()
                            .showAlert(requireBaseActivity(), "SERVER ERROR DETECTED")
                    }
                }
            }
        })

        if (PrefsUtils.getBooleanPref(App.getAppContext(), "hub_mode")) {
            // On this branch no progress indicator is shown and socialRequest is not sent. The
            // listener below handles the addHub reply.
            var createHubApiRequest: ApiRequest<HubUserResponse> = ApiRequest()
            createHubApiRequest.setListener(object : ResponseCallback<HubUserResponse> {
                override fun onSuccess(response: HubUserResponse) {
                    // hub_id and open_id take the values from the reply, and token is overwritten
                    // with hub_token, so the instance ID token stands as the session token from
                    // here on.
                    AppUtils.getInstance().logMessage(Log.INFO, "Hub ID = " + response.hubId)
                    PrefsUtils.putStringPref(
                        context,
                        "hub_id",
                        response.hubId!!.toString()
                    )
                    PrefsUtils.putIntPref(
                        context,
                        "open_id",
                        response.userId!!
                    )
                    PrefsUtils.putStringPref(
                        context,
                        "token",
                        PrefsUtils.getStringPref(context, "hub_token")
                    )

                    // Keys for the new hub are fetched with the same hub_token, and
                    // KeyUpdateCallback rewrites the local key records when they arrive.
                    var updateKeyApiRequest : ApiRequest<KeyListResponse2> = ApiRequest()

                    updateKeyApiRequest.setListener(KeyUpdateCallback())
                    updateKeyApiRequest.getKeys2(
                        response.hubId!!.toString(),
                        PrefsUtils.getStringPref(App.getAppContext(), "hub_token")
                    )

                    // From Android O on, the hub service is started as a foreground service, which
                    // must then call startForeground within the platform's time limit; older
                    // releases use plain startService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        context!!.startForegroundService(
                            Intent(
                                context,
                                NewportHub::class.java
                            )
                        )
                    } else {
                        context!!.startService(
                            Intent(
                                context,
                                NewportHub::class.java
                            )
                        )
                    }

                    // The next screen opens right after the key fetch and service start are sent,
                    // without waiting for the keys.
                    MainActivity.startFromActivity(requireBaseActivity())
                    requireBaseActivity().finish()
                }

                override fun onError(error: SdkException) {
                    // Hub errors show the message or a fixed fallback; this branch has no progress
                    // indicator to dismiss.
                    if (isActivityAlive()) {
                        AppUtils.getInstance().showAlert(requireBaseActivity(), error.message ?: "SERVER ERROR DETECTED")
                    }
                }

            })

            // In hub mode the login goes through addHub, not socialRequest. The instance ID is
            // fetched first. Only when the task succeeds is its token stored as hub_token and then
            // addHub sent; a failed task shows an alert. The Facebook id and token go in the fifth
            // and sixth arguments, and the other text arguments are empty.
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
                if (task.isSuccessful) {
                    PrefsUtils.putStringPref(context, "hub_token", task.result!!.token)
                    createHubApiRequest.addHub(task.result!!.token, "", "", "", accountResponse.fbId!!, accountResponse.fbToken!!)
                } else if (isActivityAlive()) {
                    AppUtils.getInstance().showAlert(requireBaseActivity(), resources.getString(R.string.error_conn_generic))
                }
            })
        } else {
            // Progress is shown and the request is registered as a disposable before it is sent.
            // Both callbacks dismiss the progress and remove the request.
            AppUtils.getInstance().showProgress(context!!)
            addDisposable(socialRequest)
            // fbId and fbToken are always set by onFacebookToken, the only caller, before this
            // runs.
            socialRequest!!.signInFacebook2(accountResponse.fbId!!, accountResponse.fbToken!!)
        }
    }

    /**
     * Copies the profile JSON into a Bundle under the same keys, except id, which is stored as
     * idFacebook. id is required: when it is missing, getString throws, and the method logs the
     * failure and returns null. email, first_name, last_name, gender and birthday are copied only
     * when present, so a key the reply does not carry is simply absent from the bundle.
     */
    private fun parseFacebookBundle(jsonObject: JSONObject): Bundle? {
        try {
            val bundle = Bundle()
            bundle.putString("idFacebook", jsonObject.getString("id"))
            if (jsonObject.has("email")) {
                bundle.putString(
                    "email",
                    jsonObject.getString("email")
                )
            }
            if (jsonObject.has("first_name")) {
                bundle.putString(
                    "first_name",
                    jsonObject.getString("first_name")
                )
            }
            if (jsonObject.has("last_name")) {
                bundle.putString(
                    "last_name",
                    jsonObject.getString("last_name")
                )
            }
            if (jsonObject.has("gender")) {
                bundle.putString(
                    "gender",
                    jsonObject.getString("gender")
                )
            }
            if (jsonObject.has("birthday")) {
                bundle.putString(
                    "birthday",
                    jsonObject.getString("birthday")
                )
            }
            return bundle
        } catch (e: JSONException) {
            AppUtils.getInstance().logMessage(Log.ERROR, "PARSER FB ERROR")
        }
        return null
    }

    /**
     * Sends the typed username to checkUserName2 and routes the reply. An account tied to Google
     * or Facebook gets an alert recommending social login, a registered and verified account goes
     * to EmailLoginFragment, and anything else goes to RegisterFragment. The social checks come
     * first, so an account with a gId or fbId never reaches the email form, even when it is
     * verified.
     */
    private fun requestUsernameLogin() {
        usernameRequest = ApiRequest()
        usernameRequest!!.setListener(object :
            ResponseCallback<AccountResponse> {
            override fun onSuccess(response: AccountResponse) {
                removeDisposable(usernameRequest)
                if (isActivityAlive()) {
                    AppUtils.getInstance().dismissProgress()
                    // The typed username is written into sessionToken, so the next fragment
                    // receives it with the reply. It is read from the field when the reply
                    // arrives, not when the request was sent.
                    response.sessionToken = requireView().findViewById<EditTextRegular>(ViewIds.landing_fragment_username_text).text.toString()
                    var isRegistered =
                        if (response == null) false else if (response.isRegistered == null) false else response.isRegistered!!
                    var isVerified =
                        if (response == null) false else if (response.isVerified == null) false else response.isVerified!!
                    // A non-empty gId is checked before fbId, and an empty id counts as absent.
                    if (response.gId != null && response.gId!!.isNotEmpty()) { //Google SignIn user
                        AppUtils.getInstance().showAlert(
                            requireBaseActivity(),
                            resources.getString(R.string.login_social_recomend)
                        )
                    } else if (response.fbId != null && response.fbId!!.isNotEmpty()) { //Facebook SignIn user
                        AppUtils.getInstance().showAlert(
                            requireBaseActivity(),
                            resources.getString(R.string.login_social_recomend)
                        )
                    } else if (isRegistered && isVerified) { // Registered the Account
                        LandingActivity.instance!!
                            .showFragment(EmailLoginFragment().also {
                                it.setLoginData(
                                    response
                                )
                            })
                    } else { // Not a registered Account
                        LandingActivity.instance!!
                            .showFragment(RegisterFragment().also { it.setRegisterData(response) })
                    }
                }
            }

            override fun onError(error: SdkException) {
                removeDisposable(usernameRequest)
                if (isActivityAlive()) {
                    AppUtils.getInstance().dismissProgress()
                    // An error without a message only dismisses the progress indicator and shows
                    // no alert.
                    if (error.message != null) {
                        AppUtils.getInstance().showAlert(requireBaseActivity(), error.message)
                    }
                }
            }
        })
        // Progress is shown before sending and dismissed in either callback while the activity is
        // alive.
        AppUtils.getInstance().showProgress(context!!)
        addDisposable(usernameRequest)
        usernameRequest!!.checkUserName2(
            requireView().findViewById<EditTextRegular>(ViewIds.landing_fragment_username_text).text.toString()
        )
    }

    /**
     * Builds an unregistered AccountResponse from the Google account's id, ID token, email and
     * display name and passes it to onGoogleLogin. A null email or name becomes an empty string,
     * while the id and token are copied as they are. The ID token is requested by the sign-in
     * options built in onCreate.
     */
    private fun loginWithGoogle(account: GoogleSignInAccount) {
        val idGoogle = account.id
        val tokenGoogle = account.idToken
        val email = StringUtils.nullToEmpty(account.email)
        val name = StringUtils.nullToEmpty(account.displayName)

        val dataResponse = AccountResponse()
        dataResponse.isRegistered = false
        dataResponse.isVerified = false
        dataResponse.name = name
        // Only Google credentials go into the record; fbId is null, so the Facebook fields play no
        // part.
        dataResponse.fbId = null
        dataResponse.googleId = idGoogle
        dataResponse.googleToken = tokenGoogle
        dataResponse.email = email
        dataResponse.clearState(null)
        dataResponse.sessionToken = ""

        onGoogleLogin(dataResponse)
    }

    /**
     * Unwraps the finished sign-in task. A failed sign-in throws ApiException and is only logged
     * with its status code, so the user sees no alert.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(
                ApiException::class.java
            )
            loginWithGoogle(account!!)
        } catch (e: ApiException) {
            AppUtils.getInstance().logMessage(
                Log.ERROR,
                "signInResult:failed code=" + e.statusCode
            )
        }
    }

    /**
     * Routes results by request code. googleSignInRequestCode goes to Google handling, and every
     * other code goes to Facebook's callbackManager, which hands a Facebook login to the callback
     * registered in setListeners.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == googleSignInRequestCode) {
            val task =
                GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        } else {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Handles a Google login the same way onSocialLogin handles a Facebook one, with signInGoogle2
     * for the server sign-in. In hub mode it stores the instance ID token as hub_token and calls
     * addHub. On success it writes hub_id, open_id and token and opens MainActivity.
     * loginWithGoogle is its only caller.
     */
    private fun onGoogleLogin(accountResponse: AccountResponse) {
        socialRequest = ApiRequest()
        socialRequest!!.setListener(object :
            ResponseCallback<LoginResponse> {
            override fun onSuccess(response: LoginResponse) {
                removeDisposable(socialRequest)
                if (isActivityAlive()) {
                    AppUtils.getInstance().dismissProgress()
                    // Same null-to-false reading of the two flags as in onSocialLogin.
                    val isRegistered =
                        if (response == null) false else if (response.isRegistered == null) false else response.isRegistered!!
                    val isVerified =
                        if (response == null) false else if (response.isVerified == null) false else response.isVerified!!
                    if (isRegistered && isVerified) {
                        PrefsUtils.putStringPref(
                            context,
                            "username",
                            response.name
                        )
                        PrefsUtils.putStringPref(
                            context,
                            "userphone",
                            response.phone
                        )
                        PrefsUtils.putStringPref(
                            context,
                            "useremail",
                            response.email
                        )
                        PrefsUtils.putStringPref(
                            context,
                            "usergender",
                            response.gender
                        )
                        PrefsUtils.putStringPref(
                            context,
                            "useravatar",
                            response.avatar
                        )
                        PrefsUtils.putStringPref(
                            context,
                            "token",
                            response.token
                        )
                        PrefsUtils.putIntPref(
                            context,
                            "open_id",
                            response.uid!!
                        )
                        PrefsUtils.putStringPref(
                            context,
                            "refresh_token",
                            response.refreshToken
                        )
                        PrefsUtils.putBooleanPref(
                            context,
                            "is_login_with_scoial",
                            true
                        )

                        // Same unawaited hub list as in onSocialLogin; own_hub follows whether the
                        // returned list is empty.
                        var listHubApiRequest: ApiRequest<HubListResponse> = ApiRequest()
                        listHubApiRequest.setListener(object :
                            ResponseCallback<HubListResponse> {
                            override fun onSuccess(response: HubListResponse) {
                                AppUtils.getInstance().logMessage(Log.INFO, "List Hub Successful")
                                if (!response.hubs!!.isEmpty()) {
                                    PrefsUtils.putBooleanPref(
                                        context,
                                        "own_hub",
                                        true
                                    )
                                } else {
                                    PrefsUtils.putBooleanPref(
                                        context,
                                        "own_hub",
                                        false
                                    )
                                }
                            }

                            override fun onError(error: SdkException) {
                                AppUtils.getInstance().logMessage(Log.INFO, error.message)
                            }

                        })

                        listHubApiRequest.listHubs()
                        MainActivity.startFromActivity(requireBaseActivity())
                        requireBaseActivity().finish()
                    } else {
                        // As on the Facebook path, registration receives the provider data rather
                        // than the server reply.
                        LandingActivity.instance!!.showFragment(RegisterFragment().also {
                            it.setRegisterData(accountResponse)
                        })
                    }
                }
            }

            override fun onError(error: SdkException) {
                removeDisposable(socialRequest)
                if (isActivityAlive()) {
                    AppUtils.getInstance().dismissProgress()
                    if (error.message != null) {
                        AppUtils.getInstance().showAlert(
                            requireBaseActivity(),
                            error.message
                        )
                    } else {
                        AppUtils.getInstance()
                            .showAlert(requireBaseActivity(), "SERVER ERROR DETECTED")
                    }
                }
            }
        })

        // hub_mode is read from preferences here too, as last written by the username path or
        // cleared by a forced logout.
        if (PrefsUtils.getBooleanPref(App.getAppContext(), "hub_mode")) {
            var createHubApiRequest: ApiRequest<HubUserResponse> = ApiRequest()
            createHubApiRequest.setListener(object : ResponseCallback<HubUserResponse> {
                override fun onSuccess(response: HubUserResponse) {
                    AppUtils.getInstance().logMessage(Log.INFO, "Hub ID = " + response.hubId)
                    PrefsUtils.putStringPref(
                        context,
                        "hub_id",
                        response.hubId!!.toString()
                    )
                    PrefsUtils.putIntPref(
                        context,
                        "open_id",
                        response.userId!!
                    )
                    PrefsUtils.putStringPref(
                        context,
                        "token",
                        PrefsUtils.getStringPref(context, "hub_token")
                    )


                    MainActivity.startFromActivity(requireBaseActivity())
                    requireBaseActivity().finish()
                }

                override fun onError(error: SdkException) {
                    if (isActivityAlive()) {
                        AppUtils.getInstance().showAlert(requireBaseActivity(), error.message ?: "SERVER ERROR DETECTED")
                    }
                }

            })

            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
                if (task.isSuccessful) {
                    PrefsUtils.putStringPref(context, "hub_token", task.result!!.token)
                    // The Google id and ID token fill the fourth and sixth arguments, and the
                    // other text arguments stay empty. The Facebook branch puts its id in the
                    // fifth instead.
                    createHubApiRequest.addHub(task.result!!.token, "", "", accountResponse.googleId!!, "", accountResponse.googleToken!!)
                } else if (isActivityAlive()) {
                    AppUtils.getInstance().showAlert(requireBaseActivity(), resources.getString(R.string.error_conn_generic))
                }
            })
        } else {
            AppUtils.getInstance().showProgress(context!!)
            addDisposable(socialRequest)
            // googleId and googleToken come from loginWithGoogle, the only caller.
            socialRequest!!.signInGoogle2(accountResponse.googleId!!, accountResponse.googleToken!!)
        }

    }

    /**
     * Only emptiness is checked. On empty input the alert is shown here, so callers just stop on
     * false.
     */
    private fun validateUsername(): Boolean {
        val validateUsername: Boolean
        if (InputValidator.getInstance()
                .isViewTextEmpty(requireView().findViewById<EditTextRegular>(ViewIds.landing_fragment_username_text))
        ) {
            validateUsername = false
            AppUtils.getInstance().showAlert(
                requireBaseActivity(),
                resources.getString(R.string.error_user_empty)
            )
        } else validateUsername = true
        return validateUsername
    }

    /**
     * Hides the header image while the keyboard is shown, and onKeyboardHidden shows it again.
     * Both skip the change once the activity is no longer alive.
     */
    override fun onKeyboardShown(keyboardHeight: Int) {
        if (isActivityAlive()) {
            val imageView = requireView().findViewById<ImageView>(
                ViewIds.fragment_landing_content_image
            )
            imageView.visibility = View.INVISIBLE
        }
    }

    override fun onKeyboardHidden() {
        if (isActivityAlive()) {
            val imageView = requireView().findViewById<ImageView>(
                ViewIds.fragment_landing_content_image
            )
            imageView.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * getScreenName reports this value.
         */
        private var title = "LandingFragments"
    }

    /**
     * Runs once the permissions DELETE completes and clears the Facebook SDK's local login, so
     * getCurrentAccessToken returns null afterwards and the next Facebook tap goes through the
     * LoginButton.
     */
    private object LogoutCallback : GraphRequest.Callback {
        override fun onCompleted(response: GraphResponse) {
            //yo logged outta my stuff.
            LoginManager.getInstance().logOut()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginAttempted = false
        // setListeners and onActivityResult both pass callbackManager on, so it is created here
        // before any login can start.
        callbackManager = CallbackManager.Factory.create()

        // Initialize sign in client
        var gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.server_client_id))
            .requestEmail()
            .build()
        // requestIdToken with the server client id makes Google return an ID token for the server
        // sign-in or addHub, and requestEmail adds the account's email.
        googleSignClient = GoogleSignIn.getClient(requireBaseActivity(), gso)
    }

}
