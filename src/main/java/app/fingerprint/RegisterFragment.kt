/*
 * Runs account registration as steps on a ViewFlipper: a form step that collects name, email,
 * phone and password, and a verification step that takes a one-time code. The fields shown depend
 * on registerData, which is set through setRegisterData or restored from the saved bundle.
 * Accounts with a Facebook or Google id show the phone field, and other accounts show the password
 * fields. Submitting the form requests an OTP; for a social account a phone check runs first. The
 * OTP response is kept in verifyInfo and starts a 300-second countdown on a Handler ticker. A
 * correct code leads to registerUser, which saves the returned profile and tokens to preferences
 * and opens the tutorial. The phone-check, OTP, verify and register requests are registered with
 * addDisposable, and their callbacks return early once the activity is no longer alive.
 */
package app.fingerprint

import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import app.api.AccountResponse
import app.api.BaseResponse
import app.api.HubListResponse
import app.api.ItemResponse
import app.api.TokenResponse
import app.api.request.ApiRequest
import app.dialog.PhoneDialogFragment
import app.error.SdkException
import app.lock.ViewIds
import app.ui.fragment.BaseFragment2
import app.network.callback.ResponseCallback
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import co.sybera.app.R
import co.sybera.app.activity.LandingActivity
import co.sybera.app.activity.TutorialActivity
import co.sybera.app.view.ButtonRegular
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.PasscodeViewWithNumber
import co.sybera.app.view.TextViewRegular
import com.layer_net.stepindicator.StepIndicator

/**
 * Handles clicks for every button in both steps, and acts as the landing activity's back listener
 * while attached. onClick tells views apart by comparing the clicked view with new findViewById
 * lookups.
 */
class RegisterFragment : BaseFragment2(), View.OnClickListener,
    LandingActivity.BackPressListener {
    /**
     * Account data the form is built from. A non-empty fbId or googleId selects the social path.
     * sessionToken holds the phone number used for the regular OTP and for registration.
     * isRegistered decides whether the change-phone option is shown.
     */
    private var registerData: AccountResponse? = null
    /**
     * Last OTP response. requestOtp's callback stores the phone in alias, the email in remark and
     * the by-email flag in enabled, and resend reads those three back. id is the token sent with
     * verifyOtp and the value passed to showToken.
     */
    private var verifyInfo: ItemResponse? = null
    /**
     * Each request field gets a new ApiRequest on every call and is passed to addDisposable before
     * the request is sent.
     */
    private var registerRequest: ApiRequest<TokenResponse>? = null
    private var checkPhoneRequest: ApiRequest<AccountResponse>? = null
    private var verifyPasscodeRequest: ApiRequest<BaseResponse>? = null
    private var requestOtp: ApiRequest<ItemResponse>? = null
    /**
     * Seconds left before the OTP expires. It is set to 300 when an OTP arrives, lowered by
     * countdownTask and reset to 0 by cancelCountdown. Verify works only while it is above 0, and
     * resend only at 0 or below.
     */
    private var countdownSeconds = 0
    /**
     * Stays null until onCreate or initData sets it to false. refreshViews turns false into true
     * after it fills the fields once.
     */
    private var wasShown: Boolean? = null
    /**
     * True between onPause and onResume. The ticker keeps counting during that time but does not
     * update the label, and onResume redraws it.
     */
    private var paused = false
    /**
     * Created again in setListeners for each new view. countdownTask is posted on it once per
     * second.
     */
    private var timerHandler: Handler? = null
    private var countdownTask: Runnable? = null
    /**
     * Bundle keys written by onSaveInstanceState and read back in initData.
     */
    private val landingDataKey = "REGISTER_LANDING_DATA"
    private val otpDataKey = "REGISTER_OTP_DATA"

    /**
     * Returns the shared companion value, so every instance reports the same name and a change to
     * fragmentName affects all of them.
     */
    override fun getScreenName():String{
        return fragmentName
    }

    /**
     * Returns true when registerData has a non-empty fbId or googleId, and false when
     * registerData is null. The social-registration path in registerUser and the phone layout both
     * follow this value.
     */
    fun isPhoneOnly(): Boolean {
        if (registerData == null) {
            return false
        } else {
            val fbId = registerData!!.fbId
            val googleId = registerData!!.googleId
            return !(fbId.isNullOrEmpty()  && googleId.isNullOrEmpty() )
        }
    }

    /**
     * Wires every click source and builds the countdown ticker. Because it runs again for each new
     * view, it is also where a countdown left from the previous view is resumed.
     */
    override fun setListeners() {
        // This fragment is registered for back presses only when the landing activity instance
        // exists and reports itself active.
        val activity = LandingActivity.instance
        if (activity != null && activity.isActive()) {
            activity.backListener = this
        }

        // All six click sources share onClick, which works out which view was clicked.
        requireView().findViewById<ButtonRegular>(ViewIds.register_fragment_register_btn)
            .setOnClickListener(this)
        requireView().findViewById<ButtonRegular>(ViewIds.register_fragment_verify_btn)
            .setOnClickListener(this)
        requireView().findViewById<ButtonRegular>(ViewIds.register_fragment_verify_finish_button)
            .setOnClickListener(this)

        requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_verify_change_text)
            .setOnClickListener(this)
        requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_verify_resend_text)
            .setOnClickListener(this)

        requireView().findViewById<LinearLayout>(ViewIds.register_fragment_subscribe_btn)
            .setOnClickListener(this)

        requireView().findViewById<PasscodeViewWithNumber>(ViewIds.register_fragment_verify_passcode_text)
            .setPasscodeEntryListener(object : PasscodeViewWithNumber.PasscodeEntryListener {
                // A complete passcode entry goes through the same path as tapping the verify
                // button, including the expiry, network and empty-entry checks.
                override fun onEntered(passcode: String) {
                    requireBaseActivity().hideKeyboard()
                    onClick(requireView().findViewById<ButtonRegular>(ViewIds.register_fragment_verify_btn))
                }
            })

        // The handler is built on the thread running setListeners, so countdownTask runs there and
        // can update the resend label directly.
        timerHandler = Handler()
        countdownTask = object : Runnable {
            override fun run() {
                // The task stops itself once the count reaches 0. Starting from 2: the first tick
                // shows 00:01, the second shows the plain resend text, and the third finds 0 and
                // calls cancelCountdown, which removes any pending posts.
                if (timerHandler != null) {
                    if (countdownSeconds > 0) {
                        countdownSeconds -= 1
                        if (!paused) {
                            showResendCountdown(countdownSeconds)
                        }
                        timerHandler!!.postDelayed(this, 1000)
                    } else {
                        cancelCountdown()
                    }
                }
            }
        }
        // A count still running when the view was rebuilt goes on with this view's ticker.
        if (countdownSeconds > 0) {
            timerHandler!!.postDelayed(countdownTask!!, 1000)
        }
    }

    /**
     * Syncs the screen with registerData. The first block fills the fields once per wasShown
     * reset, and the rest sets layout visibility on every call.
     */
    override fun refreshViews() {
        // Initial field values are filled once per onCreate or initData, both of which reset
        // wasShown to false. While it is null this block is skipped.
        if (wasShown == false) {
            wasShown = true
            // The one-time fill also returns the flipper to the form step.
            showStep(0)

            // Set initial values
            if (registerData != null) {
                // A null name or email becomes an empty string before setText.
                val name = if (registerData!!.name != null) registerData!!.name else ""
                val email = if (registerData!!.email != null) registerData!!.email else ""
                // sessionToken is treated as the phone number. It is copied into the phone field
                // only on the social path, because the regular path hides that field and sends
                // sessionToken directly.
                val phone = if (registerData!!.sessionToken != null) registerData!!.sessionToken else ""

                requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_fullname_text)
                    .setText(name)
                requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_email_text)
                    .setText(email)
                if (isPhoneOnly()) {
                    requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_phone_text)
                        .setText(phone)
                }
            }
        }

        // With registerData null, no layout is shown or hidden, so the layouts keep their current
        // visibility.
        if (registerData != null) {
            // Views visibilities
            if (isPhoneOnly()) {
                // Show phone layout
                requireView().findViewById<FrameLayout>(ViewIds.register_fragment_phone_layout).visibility =
                    View.VISIBLE
                val email = registerData!!.email
                // A social account is asked for an email only when it arrived without one.
                // registerUser then reads the typed email instead of registerData.email.
                if (email.isNullOrEmpty()) {
                    // Show email layout
                    requireView().findViewById<FrameLayout>(ViewIds.register_fragment_email_layout).visibility =
                        View.VISIBLE
                } else {
                    // Hide email layout
                    requireView().findViewById<FrameLayout>(ViewIds.register_fragment_email_layout).visibility =
                        View.GONE
                }
                // Hide password layouts
                requireView().findViewById<FrameLayout>(ViewIds.register_fragment_password_layout).visibility =
                    View.GONE
                requireView().findViewById<FrameLayout>(ViewIds.register_fragment_confrim_pass_layout).visibility =
                    View.GONE
            } else {
                // Hide phone layout
                requireView().findViewById<FrameLayout>(ViewIds.register_fragment_phone_layout).visibility =
                    View.GONE

                // Show email layout
                requireView().findViewById<FrameLayout>(ViewIds.register_fragment_email_layout).visibility =
                    View.VISIBLE

                // Show password layouts
                requireView().findViewById<FrameLayout>(ViewIds.register_fragment_password_layout).visibility =
                    View.VISIBLE
                requireView().findViewById<FrameLayout>(ViewIds.register_fragment_confrim_pass_layout).visibility =
                    View.VISIBLE
            }

            // Show or hide the change phone option
            val accountData = registerData
            val btnSessionTokenChange =
                requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_verify_change_text)
            // isRegistered is a nullable Boolean, so both null and false show the change-phone
            // option.
            if (accountData!!.isRegistered == true) {
                btnSessionTokenChange.visibility = View.GONE
            } else {
                btnSessionTokenChange.visibility = View.VISIBLE
            }
        }
    }

    override fun onViewCreated(view: View) {
        val textView = view.findViewById<TextViewRegular>(ViewIds.register_fragment_verify_change_text)
        // OR-ing in the underline flag keeps any paint flags already set on the text.
        textView.paintFlags = (textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG)
    }

    /**
     * Restores registerData and verifyInfo from a bundle. Absent keys or values of the wrong type
     * leave the current fields unchanged. Setting wasShown to false makes the next refreshViews
     * refill the form.
     */
    override fun initData(bundle: Bundle?) {
        wasShown = false
        if (bundle != null) {
            val landingData = bundle.getSerializable(landingDataKey)
            val otpData = bundle.getSerializable(otpDataKey)
            if (landingData is AccountResponse) {
                registerData = landingData
            }
            if (otpData is ItemResponse) {
                verifyInfo = otpData
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-arms the one-time field fill for each new instance or recreation.
        wasShown = false
    }

    /**
     * Only the two data fields are saved. The countdown and the current step are not written, so a
     * recreated fragment starts with a count of 0, and refreshViews returns it to the form step.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val landingData = registerData
        val otpData = verifyInfo
        // verifyInfo is saved only once an OTP response has been received.
        if (otpData != null) {
            outState.putSerializable(otpDataKey, otpData)
        }
        // registerData is written even when null. initData's type check then skips it.
        outState.putSerializable(landingDataKey, landingData)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // The ticker stops with its view. setListeners starts a new one for the next view.
        if (timerHandler != null && countdownTask != null) {
            timerHandler!!.removeCallbacks(countdownTask!!)
        }
        super.onDestroyView()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_register_page
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        paused = false
        // Redraws the label that was skipped while paused. A count that ran out in the meantime
        // shows the plain resend text.
        showResendCountdown(countdownSeconds)
    }

    /**
     * Removes this fragment as the landing activity's backListener when it detaches.
     */
    override fun onDetach() {
        val activity = LandingActivity.instance
        if (activity != null && activity.isActive()) {
            activity.backListener = null
        }
        super.onDetach()
    }

    /**
     * Checks fields in screen order and alerts on the first failure only. Hidden layouts are not
     * checked, so the phone, email and password rules depend on the visibilities set in
     * refreshViews.
     */
    private fun validateInputs(): Boolean {
        // Validate full name input
        val fullNameText =
            requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_fullname_text)
        if (InputValidator.instance.isViewTextEmpty(fullNameText)) {
            AppUtils.instance.showAlert(
                requireBaseActivity(),
                resources.getString(R.string.error_register_name)
            )
            return false
        }

        // Validate email input
        val emailLayout =
            requireView().findViewById<FrameLayout>(ViewIds.register_fragment_email_layout)
        if (emailLayout.visibility == View.VISIBLE) {
            val emailText =
                requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_email_text)
            if (!InputValidator.instance.isViewEmailValid(emailText)) {
                AppUtils.instance.showAlert(
                    requireBaseActivity(),
                    resources.getString(R.string.error_register_email)
                )
                return false
            }
        }

        // Validate mobile phone input
        val phoneLayout =
            requireView().findViewById<FrameLayout>(ViewIds.register_fragment_phone_layout)
        if (phoneLayout.visibility == View.VISIBLE) {
            val phoneText =
                requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_phone_text)
            if (InputValidator.instance.isViewTextEmpty(phoneText)) {
                AppUtils.instance.showAlert(
                    requireBaseActivity(),
                    resources.getString(R.string.error_register_phone)
                )
                return false
            }
        }

        // Validate password
        val passLayout = requireView().findViewById<FrameLayout>(ViewIds.register_fragment_password_layout)
        if (passLayout.visibility == View.VISIBLE) {
            // Password input
            val passText =
                requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_password_text)
            if (InputValidator.instance.isViewTextEmpty(passText)) {
                AppUtils.instance.showAlert(requireBaseActivity(),
                    resources.getString(R.string.error_pass_empty)
                )
                return false
            }
            // Length counts the raw typed characters. "abc12" has 5 and fails, and "abc123"
            // passes.
            if (passText.text.toString().length < 6) {
                AppUtils.instance.showAlert(requireBaseActivity(),
                    resources.getString(R.string.error_pass_length)
                )
                return false
            }
        }

        // Validate password confirm
        val confirmLayout =
            requireView().findViewById<FrameLayout>(ViewIds.register_fragment_confrim_pass_layout)
        if (confirmLayout.visibility == View.VISIBLE) {

            val password =
                requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_password_text).text.toString()
            val confirmPassword =
                requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_confrim_pass_text).text.toString()
            // The comparison is exact and case-sensitive, so "Secret1" and "secret1" fail.
            if (password != confirmPassword) {
                AppUtils.instance.showAlert(
                    requireBaseActivity(),
                    resources.getString(R.string.error_register_confirm)
                )
                return false
            }
        }

        return true
    }

    /**
     * Moves the flipper to the given child and colours the step labels. Step 0 marks only the
     * first label green and step 1 the first two. Any other value marks all three and places the
     * indicator at 2.
     */
    private fun showStep(step: Int) {
        val flipper =
            requireView().findViewById<ViewFlipper>(ViewIds.register_fragment_view_flipper)
        flipper.displayedChild = step
        if (step == 0) {
            requireView().findViewById<StepIndicator>(ViewIds.register_fragment_step_indicator)
                .setCurrentStepPosition(0)
            requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_step1_text)
                .setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.green_main
                    )
                )
            requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_step2_text)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_text))
            requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_step3_text)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_text))
        } else if (step == 1) {
            requireView().findViewById<StepIndicator>(ViewIds.register_fragment_step_indicator)
                .setCurrentStepPosition(1)
            requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_step1_text)
                .setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.green_main
                    )
                )
            requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_step2_text)
                .setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.green_main
                    )
                )
            requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_step3_text)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_text))
        } else {
            requireView().findViewById<StepIndicator>(ViewIds.register_fragment_step_indicator)
                .setCurrentStepPosition(2)
            requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_step1_text)
                .setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.green_main
                    )
                )
            requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_step2_text)
                .setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.green_main
                    )
                )
            requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_step3_text)
                .setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.green_main
                    )
                )
        }
    }

    /**
     * Fills the verification step from verifyInfo, then starts the ticker and flips to step 1.
     * With verifyInfo null, the text and token are left as they were, but the countdown and the
     * step change still happen.
     */
    private fun showVerifyScreen() {
        // Data from response
        if (verifyInfo != null) {
            val content =
                requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_verify_content_text)
            val phoneOrEmail = verifyInfo!!.alias
            content.text = context!!.resources.getString(R.string.register_verify_content, phoneOrEmail)

            // A null or empty id is shown as "0000", which showToken formats as "0  0  -  ".
            val otpCode = if (!verifyInfo!!.id.isNullOrEmpty()) verifyInfo!!.id else "0000"
            showToken(otpCode!!)
        }

        startCountdown()
        showStep(1)
    }

    /**
     * Set info data returned from api
     */
    private fun setVerifyInfo(data: ItemResponse) {
        verifyInfo = data
    }

    /**
     * Set initial data
     * @param data
     */
    fun setRegisterData(data: AccountResponse) {
        registerData = data
    }

    /**
     * Set opt token
     * @param token opt value
     */
    private fun showToken(token: String) {
        // Keeps only the last two characters, adds a dash and puts two spaces after every
        // character. "123456" becomes "56-" and then "5  6  -  ". A one-character "7" is padded to
        // "07-", and an empty token falls back to "00-".
        var text = ""
        val lastTwoDigit: String
        lastTwoDigit = if (token.length >= 2) {
            token.substring(token.length - 2)
        } else {
            "00"
        }
        text += if (token.length == 1) {
            "0$token"
        } else {
            lastTwoDigit
        }
        text += "-"
        var tokenFormatted = ""
        for (j in 0 until text.length) {
            val ch = text[j]
            tokenFormatted = "$tokenFormatted$ch  "
        }
        val textToken =
            requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_verify_token_text)
        textToken.text = tokenFormatted
    }

    /**
     * Stops the ticker and zeroes the count. This both makes the verify button report an expired
     * code and enables resend. The label is redrawn only when not paused; onResume covers the
     * paused case.
     */
    private fun cancelCountdown() {
        if (timerHandler != null && countdownTask != null) {
            timerHandler!!.removeCallbacks(countdownTask!!)
        }
        countdownSeconds = 0
        if (!paused) {
            showResendCountdown(countdownSeconds)
        }
    }

    /**
     * Formats seconds as zero-padded mm:ss: 300 gives "05:00" and 75 gives "01:15". Zero passes an
     * empty string into the resend text instead of a time. Minutes are not capped, so 6000 seconds
     * give "100:00".
     */
    private fun showResendCountdown(seconds: Int) {
        val resendText =
            requireView().findViewById<TextViewRegular>(ViewIds.register_fragment_verify_resend_text)
        if (seconds == 0) {
            resendText.text = context!!.resources.getString(R.string.register_verify_resend, "")
        } else {
            val minute = seconds / 60
            val second = seconds % 60
            val minuteStr = minute.toString()
            val secondStr = second.toString()
            val timeStr = ((if (minuteStr.length == 1) "0$minuteStr" else minuteStr)
                    + ":" + (if (secondStr.length == 1) "0$secondStr" else secondStr))
            resendText.text =
                context!!.resources.getString(R.string.register_verify_resend, timeStr)
        }
    }

    /**
     * Asks the server about a phone number before an OTP is sent for it. It is used on the social
     * path of the register button and by the change-phone dialog.
     */
    private fun checkPhone(phone: String) {
        checkPhoneRequest = ApiRequest()

        // Send new request
        checkPhoneRequest!!.setListener(object : ResponseCallback<AccountResponse> {
            override fun onSuccess(response: AccountResponse) {
                // The request is released before the isActivityAlive() check, so it is finished even
                // when the view is gone. In that case the progress dialog is left untouched.
                removeDisposable(checkPhoneRequest)
                if (!isActivityAlive()) {
                    return
                }
                AppUtils.instance.dismissProgress()
                // Missing flags count as false, so only a response with both flags true stops the
                // flow with the already-registered alert.
                val isRegistered = if (response.isRegistered != null) response.isRegistered else false
                val isVerified = if (response.isVerified != null) response.isVerified else false

                // Phone is already registered and verified
                if (isRegistered!! && isVerified!!) {
                    AppUtils.instance.showAlert(
                        requireBaseActivity(),
                        resources.getString(R.string.phone_is_already_registered)
                    )
                } else {
                    // Any other combination of flags goes on to an OTP for this phone, sent by
                    // phone with no email.
                    requestOtp(phone, null, false)
                }
            }

            override fun onError(error: SdkException) {
                removeDisposable(checkPhoneRequest)
                if (!isActivityAlive()) {
                    return
                }
                AppUtils.instance.dismissProgress()
                // An error without a message dismisses the progress and shows nothing else.
                val message = error.message
                if (message != null) {
                    AppUtils.instance.showAlert(requireBaseActivity(), message)
                }
            }
        })

        // Check user name
        AppUtils.instance.showProgress(requireContext())
        addDisposable(checkPhoneRequest)
        checkPhoneRequest!!.checkUserName2(phone)
    }

    /**
     * Requests a one-time code for the phone, or by email when byEmail is set. cancelCountdown
     * runs before the request, so a failed request leaves the count at 0 and resend available. On
     * success, the three arguments are kept in verifyInfo so resend can repeat the same request.
     */
    private fun requestOtp(phone: String, email: String?, byEmail: Boolean) {
        requestOtp = ApiRequest()

        // Send new request
        requestOtp!!.setListener(object : ResponseCallback<ItemResponse> {
            override fun onSuccess(response: ItemResponse) {
                removeDisposable(requestOtp)
                if (!isActivityAlive()) {
                    return
                }
                AppUtils.instance.dismissProgress()
                // setVerifyInfo stores the response object itself, so the three fields written
                // next change that object.
                setVerifyInfo(response)
                verifyInfo!!.alias = phone
                verifyInfo!!.remark = email
                verifyInfo!!.enabled = byEmail

                // Default expired time
                countdownSeconds = 300
                // With the count at 300, the verification step first shows 05:00 on the resend
                // label.
                showVerifyScreen()
            }

            override fun onError(error: SdkException) {
                removeDisposable(requestOtp)
                if (!isActivityAlive()) {
                    return
                }
                AppUtils.instance.dismissProgress()
                val message = error.message
                if (message != null) {
                    AppUtils.instance.showAlert(requireBaseActivity(), message)
                }
            }
        })

        // Send OTP
        cancelCountdown()
        AppUtils.instance.showProgress(requireContext())
        addDisposable(requestOtp)
        var emailData = email
        // The email is sent only when byEmail is set, but the success callback still stores the
        // original email argument in remark for the next resend.
        if (!byEmail) emailData = null
        requestOtp!!.sendOtp(phone, emailData)
    }

    /**
     * Checks the entered code against the token from the OTP response. Only a success moves on to
     * registerUser; an error clears the entry and stays on the verification step.
     */
    private fun verifyPasscode(phone: String, passcode: String, token: String) {
        verifyPasscodeRequest = ApiRequest()

        // Send new request
        verifyPasscodeRequest!!.setListener(object : ResponseCallback<BaseResponse> {
            override fun onSuccess(response: BaseResponse) {
                removeDisposable(verifyPasscodeRequest)
                if (!isActivityAlive()) {
                    return
                }

                AppUtils.instance.dismissProgress()

                // Progress was dismissed above, and registerUser shows it again for the
                // registration call.
                registerUser()
            }

            override fun onError(error: SdkException) {
                removeDisposable(verifyPasscodeRequest)

                if (!isActivityAlive()) {
                    return
                } else {
                    val verifyView =
                        requireView().findViewById<PasscodeViewWithNumber>(ViewIds.register_fragment_verify_passcode_text)

                    // Empty passcode so user can re-enter
                    verifyView.setText("")
                }
                AppUtils.instance.dismissProgress()
                val message = error.message
                if (message != null) {
                    AppUtils.instance.showAlert(requireBaseActivity(), message)
                }
            }
        })

        // Verify code
        AppUtils.instance.showProgress(requireContext())
        addDisposable(verifyPasscodeRequest)
        verifyPasscodeRequest!!.verifyOtp(phone, token, passcode)
    }

    /**
     * Register user
     */
    private fun registerUser() {
        // The listener is set before the request is sent by one of the requestRegister helpers,
        // all of which call through registerRequest.
        registerRequest = ApiRequest()

        // Send new request
        registerRequest!!.setListener(object : ResponseCallback<TokenResponse> {
            // If the activity is gone when the response arrives, nothing is saved and the tutorial
            // is not opened, even though the server reported success.
            override fun onSuccess(response: TokenResponse) {
                removeDisposable(registerRequest)

                if (!isActivityAlive()) {
                    return
                }

                AppUtils.instance.dismissProgress()
                // Every profile field and both tokens from the response are written to preferences
                // before the hub list is requested and the tutorial opens.
                PrefsUtils.putStringPref(context, "username", response.name)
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
                PrefsUtils.putStringPref(context, "token", response.token)
                PrefsUtils.putIntPref(context, "open_id", response.uid!!)
                PrefsUtils.putStringPref(
                    context,
                    "refresh_token",
                    response.refreshToken
                )

                // Stores the isPhoneOnly result, which is true for accounts registered through
                // Facebook or Google.
                PrefsUtils.putBooleanPref(
                    context,
                    "is_login_with_scoial",
                    isPhoneOnly()
                )

                // Remember whether the user already owns a hub
                val hubRequest = ApiRequest<HubListResponse>()
                // The hub list is requested without addDisposable. Launching the tutorial does not
                // depend on its result. own_hub is written only in the success callback, and an
                // error is only logged.
                hubRequest.setListener(object : ResponseCallback<HubListResponse> {
                    override fun onSuccess(hubResponse: HubListResponse) {
                        AppUtils.instance.logMessage(Log.INFO, "List Hub Successful")
                        // own_hub is true when the list holds at least one hub, and false
                        // otherwise.
                        if (hubResponse.hubs!!.isNotEmpty()) {
                            PrefsUtils.putBooleanPref(context, "own_hub", true)
                        } else {
                            PrefsUtils.putBooleanPref(context, "own_hub", false)
                        }
                    }

                    override fun onError(error: SdkException) {
                        AppUtils.instance.logMessage(Log.INFO, error.message)
                    }
                })
                hubRequest.listHubs()

                // Continue to the tutorial
                TutorialActivity.start(requireBaseActivity())
                requireBaseActivity().finish()
            }

            override fun onError(error: SdkException) {
                removeDisposable(registerRequest)
                if (!isActivityAlive()) {
                    return
                } else {
                    val passcodeText =
                        requireView().findViewById<PasscodeViewWithNumber>(ViewIds.register_fragment_verify_passcode_text)

                    // Empty passcode so user can re-enter
                    passcodeText.setText("")
                }
                AppUtils.instance.dismissProgress()
                val message = error.message
                if (message != null) {
                    AppUtils.instance.showAlert(requireBaseActivity(), message)
                }
            }
        })

        // Register user
        AppUtils.instance.showProgress(requireContext())
        addDisposable(registerRequest)
        // A non-social account registers with the phone from sessionToken, passed as both phone
        // and reference, together with the typed password. Gender is fixed to "male" on every
        // path.
        if (!isPhoneOnly()) {
            // Register with normal account
            val phone = registerData!!.sessionToken
            val name =
                requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_fullname_text).text.toString()
            val reference = registerData!!.sessionToken
            val email =
                requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_email_text).text.toString()
            val gender = "male"
            val password = requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_password_text).text.toString()
            val subscription = requireView().findViewById<CheckBox>( ViewIds.register_fragment_subscribe_check).isChecked
            requestRegisterRegular(
                phone!!,
                name,
                reference!!,
                email,
                gender,
                password,
                subscription
            )
        } else {
            // Register with social accounts
            val fbId = registerData!!.fbId
            val googleId = registerData!!.googleId
            // The email starts from the account data and is replaced by the typed email only when
            // the email field was shown, which happens when the account came without one.
            var email: String? = registerData!!.email
            if (requireView().findViewById<FrameLayout>(ViewIds.register_fragment_email_layout).visibility == View.VISIBLE) {
                email =
                    requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_email_text).text.toString()
            }
            // Facebook takes precedence when both ids are set. isPhoneOnly being true here means
            // at least one of the two is non-empty, so one branch always runs.
            if (!fbId.isNullOrEmpty()) {
                val token = registerData!!.fbToken
                val name =
                    requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_fullname_text).text.toString()
                val phone =
                    requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_phone_text).text.toString()
                val gender = "male"
                val subscription =requireView().findViewById<CheckBox>(ViewIds.register_fragment_subscribe_check).isChecked
                requestRegisterFacebook(
                    fbId,
                    token!!,
                    name,
                    phone,
                    email!!,
                    gender,
                    subscription
                )
            } else if (!googleId.isNullOrEmpty()) {
                val token = registerData!!.googleToken
                val name =
                    requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_fullname_text).text.toString()
                val phone =
                    requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_phone_text).text.toString()
                val gender = "male"
                val subscription =requireView().findViewById<CheckBox>(ViewIds.register_fragment_subscribe_check).isChecked
                requestRegisterGoogle(
                    googleId,
                    token!!,
                    name,
                    phone,
                    email!!,
                    gender,
                    subscription
                )
            }
        }
    }

    /**
     * Each branch compares v with a new findViewById lookup, so only the views registered in
     * setListeners lead anywhere.
     */
    override fun onClick(v: View) {
        if (v == requireView().findViewById<View>(ViewIds.register_fragment_subscribe_btn)) {
            // Change state to subscribe
            val checkBox =
                requireView().findViewById<CheckBox>(ViewIds.register_fragment_subscribe_check)
            checkBox.isChecked = !requireView().findViewById<CheckBox>(ViewIds.register_fragment_subscribe_check).isChecked
        } else if (v == requireView().findViewById<View>(ViewIds.register_fragment_register_btn)) {
            // Validates the form and checks the network. It then requests an OTP directly for a
            // regular account, or checks the typed phone first for a social one.
            requireBaseActivity().hideKeyboard()
            if (validateInputs()) {
                if (AppUtils.instance.isNetworkAvailable(requireContext())) {
                    // Check if it's phone only register
                    val phone =
                        requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_phone_text).text.toString()
                    if (!isPhoneOnly()) {
                        // Request OTP code from phone
                        val phoneNumber = registerData!!.sessionToken
                        val email =
                            requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_email_text).text.toString()

                        val byEmail =
                            requireView().findViewById<CheckBox>(ViewIds.register_fragment_verifyByEmail_check).isChecked
                        requestOtp(phoneNumber!!, email, byEmail)
                    } else {
                        if (phone.isNotEmpty()) {
                            // Check the input phone number before requesting OTP
                            checkPhone(phone)
                        } else {
                            // This alert uses a fixed English message rather than a string
                            // resource.
                            AppUtils.instance.showAlert(requireBaseActivity(), "Phone number is empty")
                        }
                    }
                } else {
                    AppUtils.instance.showAlert(
                        requireBaseActivity(),
                        resources.getString(R.string.error_connection_offline)
                    )
                }
            }
        } else if (v == requireView().findViewById<View>(ViewIds.register_fragment_verify_btn)) {
            requireBaseActivity().hideKeyboard()
            // Expiry is checked before the network and the entry, so once the count reaches 0 only
            // the expired alert appears until a resend.
            if (countdownSeconds > 0) {
                if (AppUtils.instance.isNetworkAvailable(requireContext())) {
                    val verifyView =
                        requireView().findViewById<PasscodeViewWithNumber>(ViewIds.register_fragment_verify_passcode_text)
                    val enter = verifyView.text.toString()
                    if (enter.isEmpty()) {
                        AppUtils.instance.showAlert(
                            requireBaseActivity(),
                            resources.getString(R.string.error_verify_empty)
                        )
                    } else {
                        // Without verifyInfo, the tap does nothing.
                        if (verifyInfo != null) {
                            val phone = verifyInfo!!.alias
                            val passcode = verifyView.text.toString()
                            val token = verifyInfo!!.id
                            verifyPasscode(phone!!, passcode, token!!)
                        }
                    }
                } else {
                    AppUtils.instance.showAlert(
                        requireBaseActivity(),
                        resources.getString(R.string.error_connection_offline)
                    )
                }
            } else {
                AppUtils.instance.showAlert(
                    requireBaseActivity(),
                    resources.getString(R.string.error_otp_expired)
                )
            }
        } else if (v == requireView().findViewById<View>(ViewIds.register_fragment_verify_finish_button)) {
            // Opens the tutorial and finishes the activity, the same way a successful registration
            // ends.
            TutorialActivity.start(requireBaseActivity())
            requireBaseActivity().finish()
        } else if (v == requireView().findViewById<View>(ViewIds.register_fragment_verify_change_text)) {
            // The change-phone dialog writes the new number into registerData.sessionToken, so the
            // regular-path OTP and registration use it from then on. The number then goes through
            // checkPhone the same way a social phone does.
            val fragment: PhoneDialogFragment = PhoneDialogFragment()
            fragment.setListener(object : PhoneDialogFragment.PhoneListener {
                override fun onSubmit(content: String) {
                    if (AppUtils.instance.isNetworkAvailable(requireContext())) {
                        registerData!!.sessionToken = content
                        val phoneLayout =
                            requireView().findViewById<FrameLayout>(ViewIds.register_fragment_phone_layout)
                        if (phoneLayout.visibility == View.VISIBLE) {
                            requireView().findViewById<EditTextRegular>(ViewIds.register_fragment_phone_text)
                                .setText(content)
                        }
                        checkPhone(content)
                    } else {
                        AppUtils.instance.showAlert(
                            requireBaseActivity(),
                            resources.getString(R.string.error_connection_offline)
                        )
                    }
                }
            })
            val transaction = requireBaseActivity().supportFragmentManager.beginTransaction()
            // The dialog is added without a tag or container through a transaction on the
            // activity's fragment manager.
            transaction.add(fragment, null)
            transaction.commit()
        } else if (v == requireView().findViewById<View>(ViewIds.register_fragment_verify_resend_text)) {
            if (AppUtils.instance.isNetworkAvailable(requireContext())) {
                // Resend does nothing while the count is running, so taps on the label during the
                // countdown are ignored. It repeats the last request using verifyInfo's alias,
                // remark and enabled.
                if (countdownSeconds <= 0) {
                    requireBaseActivity().hideKeyboard()
                    val phone = verifyInfo!!.alias
                    val email = verifyInfo!!.remark
                    val byEmail = verifyInfo!!.enabled
                    requestOtp(phone!!, email, byEmail!!)
                }
            } else {
                AppUtils.instance.showAlert(
                    requireBaseActivity(),
                    resources.getString(R.string.error_connection_offline)
                )
            }
        }
    }

    /**
     * Start OTP countdown
     */
    private fun startCountdown() {
        // Draws the current count at once, then posts the first tick one second later. The ticker
        // reposts itself from there.
        showResendCountdown(countdownSeconds)
        if (timerHandler != null && countdownTask != null) {
            timerHandler!!.postDelayed(countdownTask!!, 1000)
        }
    }

    /**
     * Back steps through the flipper. On the form step and on step 2, the fragment stops listening
     * and hands the press to the activity. On the verification step, it stops the countdown and
     * returns to the form without leaving the screen. Any other child index does nothing.
     */
    override fun onBack() {
        val flipper =
            requireView().findViewById<ViewFlipper>(ViewIds.register_fragment_view_flipper)
        val stepPosition = flipper.displayedChild
        if (stepPosition == 0) {
            val activity = LandingActivity.instance
            if (activity != null && activity.isActive()) {
                activity.backListener = null
            }
            requireBaseActivity().onBackPressed()
        } else if (stepPosition == 1) {
            cancelCountdown()
            showStep(0)
        } else if (stepPosition == 2) {
            val activity = LandingActivity.instance
            if (activity != null && activity.isActive()) {
                activity.backListener = null
            }
            requireBaseActivity().onBackPressed()
        }
    }

    /**
     * Sends the prepared registerRequest. registerUser must have created it and set its listener
     * first, because this helper only calls through the field.
     */
    private fun requestRegisterRegular(
        phone: String,
        name: String,
        reference: String,
        email: String,
        gender: String,
        password: String,
        subscribeNews: Boolean
    ) {
        registerRequest!!.registerRegular2(
            phone,
            name,
            reference,
            email,
            gender,
            password,
            subscribeNews
        )
    }

    // request to register with Facebook information
    private fun requestRegisterFacebook(
        refid: String,
        fbtoken: String,
        name: String,
        phone: String,
        email: String,
        gender: String,
        subscribeNews: Boolean
    ) {
        // Sends the account's Facebook id and token with the typed profile, through the listener
        // that registerUser set.
        registerRequest!!.registerFacebook2(
            refid,
            fbtoken,
            name,
            phone,
            email,
            gender,
            subscribeNews
        )
    }

    // request to register with Google information
    private fun requestRegisterGoogle(
        refid: String,
        glToken: String,
        name: String,
        phone: String,
        email: String,
        gender: String,
        subscribeNews: Boolean
    ) {
        // Works like the Facebook call, but sends the Google id and token.
        registerRequest!!.registerGoogle(
            refid,
            glToken,
            name,
            phone,
            email,
            gender,
            subscribeNews
        )
    }

    /**
     * fragmentName is mutable and shared by all instances, and getScreenName reads it on each
     * call.
     */
    companion object {
        var fragmentName = "RegisterFragments"
    }
}
