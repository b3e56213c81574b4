/*
 * Lets the user change the account password. validateInputs checks the form locally, and then
 * submitPasswordChange sends the old and new values through ApiRequest.changePassword2 while a
 * progress dialog is shown. The response callback hides the progress and, if the activity is still
 * alive, either leaves the screen on success or shows the error message in an alert. refreshViews
 * also fills in the user name and avatar from preferences, and the avatar is loaded with Glide as
 * a circular 140 dp image. onPause, onSaveInstanceState and initData carry the typed values across
 * pause and recreation.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import co.sybera.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.TextViewRegular
import app.api.BaseResponse
import app.api.request.ApiRequest
import app.error.SdkException
import app.lock.ViewIds
import app.lock.model.PasswordChangeData
import app.network.callback.ResponseCallback
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import app.util.ViewUtils
import app.ui.fragment.BaseFragment2

/**
 * Password change form with old, new and confirm fields. Typed values are kept in memory through
 * pendingForm and in the saved Bundle under passDataKey, and refreshViews writes them back into the
 * fields.
 */
class ChangePasswordFragment : BaseFragment2(), View.OnClickListener {

    /**
     * initData sets this to true when a saved Bundle exists and to false otherwise. refreshViews
     * turns false into true, and onActivityCreated sets it back to false.
     */
    private var isRestored: Boolean? = null
    /**
     * Values to write back into the three fields. onPause, initData and submitPasswordChange fill
     * it, and refreshViews consumes it and clears it.
     */
    private var pendingForm: PasswordChangeData? = null
    private val passDataKey = "PassData"
    /**
     * The request in flight, kept so that both callbacks can pass it to addDisposable; each submit
     * replaces it.
     */
    var apiCall: ApiRequest<BaseResponse>? = null

   override fun onPause() {
        // keep the typed values so they can be put back later
        pendingForm = collectFormData()
    
        // The fields are read before super.onPause, and collectFormData needs requireView, which
        // throws if there is no view.
        super.onPause()
    }

   /**
    * The form is stored as a serializable PasswordChangeData. initData reads it back only if the
    * stored value has that type.
    */
   override fun onSaveInstanceState(outState: Bundle) {
        // The snapshot is taken from the fields, not from pendingForm, so it matches what is on
        // screen when the state is saved.
        val data = collectFormData()
        outState.putSerializable(passDataKey, data)

        super.onSaveInstanceState(outState)
    }

    override fun setListeners() {
        requireView().findViewById<View>(ViewIds.change_pass_fragment_back_btn)
            .setOnClickListener(this)
        requireView().findViewById<View>(ViewIds.change_pass_fragment_save_btn)
            .setOnClickListener(this)
    }

    override fun refreshViews() {
        if (isRestored == false) {
            isRestored = true
        }

        // Null fields become empty text. pendingForm is cleared after use so that a later
        // refreshViews does not overwrite what the user has typed since.
        if (pendingForm != null) {
            val oldPass = pendingForm!!.oldPass ?: ""
            val newPass = pendingForm!!.newPass ?: ""
            val confPass = pendingForm!!.confirmPass ?: ""

            requireView().findViewById<EditTextRegular>(ViewIds.change_pass_fragment_old_pass).setText(oldPass)
            requireView().findViewById<EditTextRegular>(ViewIds.change_pass_fragment_new_pass).setText(newPass)
            requireView().findViewById<EditTextRegular>(ViewIds.change_pass_fragment_confirm_pass).setText(confPass)

            pendingForm = null
        }

        // A user name must be stored under "username", because the !! below throws on a null
        // result.
        val uName = PrefsUtils.getStringPref(context, "username")
        // the stored user name carries an account prefix that is not shown
        requireView().findViewById<TextViewRegular>(ViewIds.change_pass_fragment_username)
            .text = uName!!.replace("anargya_", "")

        val uAvatar = PrefsUtils.getStringPref(context, "useravatar")
        // An empty avatar string shows the placeholder and starts no Glide request.
        if (uAvatar.isEmpty()) {
            requireView()
                .findViewById<ImageView>(ViewIds.change_pass_fragment_avatar)
                .setImageResource(R.drawable.user_avatar_placeholder)
        } else {
            // DATA caches the fetched source on disk, the same placeholder is used while loading
            // and on failure, and override fixes the decoded size at 140 dp square, converted to
            // pixels. circleCrop and dontAnimate on the next lines act on this same options object
            // before it is passed to apply.
            val requestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.user_avatar_placeholder)
                .error(R.drawable.user_avatar_placeholder)
                .override(ViewUtils.dpToPx(140), ViewUtils.dpToPx(140))
            requestOptions.circleCrop()
            requestOptions.dontAnimate()

            Glide.with(context!!).load(uAvatar).apply(requestOptions)
                .into(requireView().findViewById<ImageView>(ViewIds.change_pass_fragment_avatar))
        }
    }

    fun submitPasswordChange() {
        // The fields are read again at submit time, and the same snapshot is kept in pendingForm
        // so the typed values can be put back if the screen is rebuilt.
        val data = collectFormData()

        pendingForm = data

        apiCall = ApiRequest()
        apiCall!!.setListener(object : ResponseCallback<BaseResponse> {
            override fun onError(error: SdkException) {
                // Each callback hands the request to addDisposable again, as the submit step does
                // before the call.
                addDisposable(apiCall)

                // The response can arrive after the screen has gone, so dialogs and navigation run
                // only while isActivityAlive() is true.
                if (isActivityAlive()) {
                    AppUtils.instance.dismissProgress()
                    val errMsg = error.message
                    // A null message only dismisses the progress and shows no alert.
                    if (errMsg != null) {
                        AppUtils.instance.showAlert(requireBaseActivity(), errMsg)
                    }
                }
            }

            override fun onSuccess(response: BaseResponse) {
                addDisposable(apiCall)

                if (isActivityAlive()) {
                    AppUtils.instance.dismissProgress()
                    requireBaseActivity().onBackPressed()
                }
            }
        })

        // Progress is shown before the request starts, and each callback dismisses it once the
        // alive check passes.
        AppUtils.instance.showProgress(context!!)
        addDisposable(apiCall)
        // collectFormData always sets both fields from the text, so these values are non-null.
        // confirmPass is not sent.
        apiCall!!.changePassword2(data.oldPass!!, data.newPass!!)
    }

    /**
     * Builds a new PasswordChangeData from the current text of the three fields. Empty fields give
     * empty strings, not null, and a live view is required.
     */
    fun collectFormData(): PasswordChangeData {
        val data = PasswordChangeData()

        val oldPass = requireView().findViewById<EditTextRegular>(ViewIds.change_pass_fragment_old_pass)
        data.oldPass = oldPass.text.toString()

        val newPass = requireView().findViewById<EditTextRegular>(ViewIds.change_pass_fragment_new_pass)
        data.newPass = newPass.text.toString()

        val confPass = requireView().findViewById<EditTextRegular>(ViewIds.change_pass_fragment_confirm_pass)
        data.confirmPass = confPass.text.toString()

        return data
    }

    /**
     * The checks run in a fixed order, and only the first failure is reported in one alert: empty
     * old password, empty new password, new and confirm differing, then the lengths. Example: an
     * old password "abc" with new and confirm both "abcdef" passes the first three checks and
     * fails on the old length, since 3 is under 6.
     */
    fun validateInputs(): Boolean {
        val etOldPass = requireView().findViewById<EditTextRegular>(ViewIds.change_pass_fragment_old_pass)
        val etNewPass = requireView().findViewById<EditTextRegular>(ViewIds.change_pass_fragment_new_pass)
        val etConfirmPass = requireView().findViewById<EditTextRegular>(ViewIds.change_pass_fragment_confirm_pass)

        var valid = true
        var errMsg: String? = null
        if (InputValidator.instance.isViewTextEmpty(etOldPass)) {
            valid = false
            errMsg = requireContext().getString(R.string.old_pass_empty)
        } else if (InputValidator.instance.isViewTextEmpty(etNewPass)) {
            valid = false
            errMsg = requireContext().getString(R.string.new_pass_empty)
        } else if (etNewPass.text.toString() != etConfirmPass.text.toString()) {
            valid = false
            errMsg = requireContext().getString(R.string.conf_pass_error)
        }

        // The length checks run only after the three checks above pass, and they show their own
        // alert directly.
        if (valid) {
            if (etOldPass.text.toString().length < 6) {
                AppUtils.instance.showAlert(requireBaseActivity(), requireContext().getString(R.string.error_old_pass_length))
                valid = false
            } else if (etNewPass.text.toString().length < 6) {
                AppUtils.instance.showAlert(requireBaseActivity(), requireContext().getString(R.string.error_new_pass_length))
                valid = false
            }
        } else if (errMsg != null) {
            AppUtils.instance.showAlert(requireBaseActivity(), errMsg)
        }

        return valid
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_setting_change_pass
    }

    override fun initData(savedInstanceState: Bundle?) {

        // A saved Bundle means the fragment is being recreated. pendingForm is set only if the
        // stored value is a PasswordChangeData, so a missing value or one of another type leaves
        // it unchanged.
        if (savedInstanceState != null) {
            isRestored = true

            val savedData = savedInstanceState.getSerializable(passDataKey)
            if ((savedData != null) && (savedData is PasswordChangeData)) {
                pendingForm = savedData
            }
        } else {
            isRestored = false
        }
    }

    override fun onClick(v: View) {
        if (v === requireView().findViewById<View>(ViewIds.change_pass_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
        } else if (v === requireView().findViewById<View>(ViewIds.change_pass_fragment_save_btn)) {
            // validateInputs shows its own alert on failure, and the network is checked only after
            // the form is valid.
            if (validateInputs()) {
                if (AppUtils.instance.isNetworkAvailable(context!!)) {
                    submitPasswordChange()
                } else {
                    AppUtils.instance.showAlert(requireBaseActivity(), requireContext().getString(R.string.error_connection_offline))
                }
            }
        }
    }

    override fun getScreenName(): String {
        return TAG
    }

   public override fun onViewCreated(view: View) {

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This sets the flag to false after initData may have set it to true on restore.
        isRestored = false
    }

    companion object {
        const val TAG = "SettingPasswordFragments"
    }
}
