/*
 * Shows a lock's name, city and address and lets the user edit them when the stored key has
 * adminFlag set. Saving sends the change to the server, copies it into the local key store and
 * leaves the screen. The key is found in KeyRepository using the saved "token" preference and the
 * address given through setLockAddress. The fields are filled either from that key or from a
 * LockAddress snapshot of unsaved edits. Snapshots are taken on pause, on state save and before
 * each submit, and refreshViews applies a snapshot once and then clears it.
 */
package app.fingerprint

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import app.api.BaseResponse
import app.api.request.ApiRequest
import app.error.SdkException
import app.lock.ViewIds
import app.lock.data.KeyRepository
import app.ui.fragment.BaseFragment
import app.lock.model.LockAddress
import app.network.callback.ResponseCallback
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import app.util.StringUtils
import co.sybera.app.R
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.EditTextRegular
import java.io.Serializable

/**
 * Serves as the click listener for both the back and save buttons, which onClick tells apart.
 */
class EditLockFragment : BaseFragment(), View.OnClickListener{

    companion object {
        /**
         * Returned by getScreenName as this screen's name.
         */
        var FRAGMENT_TAG = "EditLockFragments"
    }
    /**
     * Bundle keys that onSaveInstanceState writes under and initData reads back under; both sides
     * must use the same keys.
     */
    private val addressKey = "EDIT_DOOR_ADDRESS"
    private val formKey = "EDIT_DOOR_DATA"
    /**
     * Lock address passed with the token to KeyRepository.findKeyByTokenAndLockMac; null until
     * setLockAddress or a restored bundle sets it.
     */
    private var address: String? = null
    /**
     * Stored key for this lock, or null when the lookup finds none; refreshViews, the admin check
     * and submitLock read it, and onSuccess writes the edited values into it.
     */
    private var lock: Key? = null
    /**
     * Snapshot of the three fields; when non-null it takes priority over lock in refreshViews.
     */
    private var savedForm: LockAddress? = null
    private var restored: Boolean? = null
    /**
     * Pending edit call, kept in a field so both callbacks can remove it from the fragment's
     * disposables.
     */
    var request: ApiRequest<BaseResponse>? = null

    override fun getLayoutId(): Int = R.layout.fragment_lock_profile

    override fun getGalleryRequestCode(): Int = 20

    override fun getCropRequestCode(): Int = 30

    override fun getCameraRequestCode(): Int = 31

    override fun onPhotoSelected(filePath: String) {

    }

    /**
     * Must be called before initData. The key lookup there uses this address, and a
     * recreated fragment gets it back only from the saved bundle.
     */
    fun setLockAddress(address: String) {
        this.address = address
    }

    /**
     * Runs the checks in order and alerts only for the first one that fails, returning true only
     * when none fails. Only the lock name must be non-empty, so city and address may be blank.
     * Each of the three texts is rejected when StringUtils.isCaseDifferent returns true for it.
     * Example: an empty name shows the empty-name alert and the remaining checks are skipped.
     */
    private fun validateInputs(): Boolean {
        var status = false


        if (InputValidator.instance.isViewTextEmpty(requireView()
                .findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_lock_name_text))) {
            AppUtils.instance.showAlert(
                requireBaseActivity(),
                "Lock name cannot be empty"
            )
        }
        else if (StringUtils.isCaseDifferent(requireView().findViewById<EditTextRegular>(
                ViewIds.lock_profile_fragment_lock_name_text
            ).text.toString()))
            AppUtils.instance.showAlert(
                requireBaseActivity(),
                "Please do not use invalid character/emoticon"
            )
        else if (StringUtils.isCaseDifferent(requireView().findViewById<EditTextRegular>(
                ViewIds.lock_profile_fragment_city_text
            ).text.toString()))
            AppUtils.instance.showAlert(
                requireBaseActivity(),
                "Please do not use invalid character/emoticon"
            )
        else if (StringUtils.isCaseDifferent(requireView().findViewById<EditTextRegular>(
                ViewIds.lock_profile_fragment_address_text
                ).text.toString()))
            AppUtils.instance.showAlert(
                requireBaseActivity(),
                "Please do not use invalid character/emoticon"
            )
            else {
            status = true
        }

        return status
    }

    /**
     * Keeps the current field text so the next refreshViews shows the user's edits instead of
     * the stored key values.
     */
    override fun onPause() {
        savedForm = buildForm()
        super.onPause()
    }

    /**
     * Stores both the field text and the address, since a recreated fragment has neither until
     * initData reads them back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val form = buildForm()
        outState.putSerializable(formKey, form)
        outState.putString(addressKey, address)
        super.onSaveInstanceState(outState)
    }

    override fun setListeners() {
        requireView().findViewById<ImageView>(ViewIds.lock_profile_fragment_back_btn).setOnClickListener(
            this
        )
        requireView().findViewById<ImageView>(ViewIds.lock_profile_fragment_save_btn).setOnClickListener(
            this
        )
    }

    /**
     * Fills the fields from savedForm or, failing that, from the key, then sets editability from
     * the key's adminFlag. Null or empty stored values show as empty fields. Example: a key with
     * lockType "Gate", a null extra and an empty remark shows "Gate" and two empty fields.
     */
    override fun refreshViews() {
        val form: LockAddress?
        if (restored != null && !restored!!) {
            restored = true
        }
        if (savedForm != null) {
            form = savedForm
            val lockNameVal = if (form?.lockName.isNullOrEmpty()) "" else form?.lockName
            val cityVal = if (form?.city.isNullOrEmpty()) "" else form?.city
            val addressVal = if (form?.address.isNullOrEmpty()) "" else form?.address
            requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_lock_name_text).setText(lockNameVal)

            requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_city_text).setText(cityVal)

            requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_address_text).setText(addressVal)
            // Cleared so the snapshot is applied once; later refreshes show the stored key again.
            savedForm = null
        } else {
            if (lock != null) {
                // Name, city and address come from the key's lockType, extra and remark fields.
                val lockNameVal = if (lock!!.lockType.isNullOrEmpty()) "" else lock!!.lockType
                val cityVal = if (lock!!.extra.isNullOrEmpty()) "" else lock!!.extra
                val addressVal = if (lock!!.remark.isNullOrEmpty()) "" else lock!!.remark
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_lock_name_text).setText(lockNameVal)

                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_city_text).setText(cityVal)

                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_address_text).setText(addressVal)

            }

        }

        // Only admins may edit the lock details
        if(lock != null){
            // With a null lock neither branch runs, so the fields and the save button keep the
            // state the layout gives them.
            if (lock!!.adminFlag) {
                requireView().findViewById<ImageView>(ViewIds.lock_profile_fragment_save_btn).setVisibility(View.VISIBLE)
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_lock_name_text).isClickable = true
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_lock_name_text).isCursorVisible = true
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_lock_name_text).isFocusable = true
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_lock_name_text).isFocusableInTouchMode = true

                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_city_text).isClickable = true
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_city_text).isCursorVisible = true
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_city_text).isFocusable = true
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_city_text).isFocusableInTouchMode = true

                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_address_text).isClickable = true
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_address_text).isCursorVisible = true
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_address_text).isFocusable = true
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_address_text).isFocusableInTouchMode = true

            }else{
                // Hiding save and making all three fields unfocusable leaves a non-admin with a
                // read-only view.
                requireView().findViewById<ImageView>(ViewIds.lock_profile_fragment_save_btn).setVisibility(View.GONE)
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_lock_name_text).isClickable = false
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_lock_name_text).isCursorVisible = false
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_lock_name_text).isFocusable = false
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_lock_name_text).isFocusableInTouchMode = false

                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_city_text).isClickable = false
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_city_text).isCursorVisible = false
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_city_text).isFocusable = false
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_city_text).isFocusableInTouchMode = false

                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_address_text).isClickable = false
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_address_text).isCursorVisible = false
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_address_text).isFocusable = false
                requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_address_text).isFocusableInTouchMode = false

            }
        }
    }

    /**
     * Gives the address field a Done keyboard action and plain-text input; setRawInputType changes
     * only the keyboard's input type, not how the view shows its text.
     */
    override fun onViewCreated(view: View) {
        (view.findViewById<View?>(ViewIds.lock_profile_fragment_address_text) as EditTextRegular)
            .imeOptions = EditorInfo.IME_ACTION_DONE
        (view.findViewById<View?>(ViewIds.lock_profile_fragment_address_text) as EditTextRegular)
            .setRawInputType(InputType.TYPE_CLASS_TEXT)
    }

    /**
     * Restores the address and the form snapshot when a bundle exists, then looks up the key, so
     * the lookup sees the restored address. An empty saved address keeps the current one, and a
     * saved value that is not a LockAddress is ignored.
     */
    override fun initData(savedInstanceState: Bundle?) {


        if (savedInstanceState != null) {
            restored = true
            val savedAddress: String? = savedInstanceState.getString(addressKey)
            val data: Serializable? = savedInstanceState.getSerializable(formKey)
            if (!savedAddress.isNullOrEmpty())
                address = savedAddress
            if (data != null) {
                if (data is LockAddress) {
                    savedForm = data

                }
            }
        } else {
            restored = false
        }

        val token = PrefsUtils.getStringPref(context, "token")
        // When the lookup finds nothing, lock stays null: refreshViews leaves the fields unset
        // unless a snapshot exists, and submitLock refuses to send.
        lock = KeyRepository.findKeyByTokenAndLockMac(token, address)
    }

    /**
     * Compares the clicked view with each button looked up in the view. Save goes on only after
     * validation passes, which shows its own alert otherwise, and only while the network is
     * available.
     */
    override fun onClick(v: View?) {

        if (v == getView()!!.findViewById<ImageView>(ViewIds.lock_profile_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
        } else if (v == getView()!!.findViewById<ImageView>(ViewIds.lock_profile_fragment_save_btn)) {
            if (!validateInputs()) {
                return
            }
            if (AppUtils.instance.isNetworkAvailable(requireContext())) {
                submitLock()
            } else {
                AppUtils.instance.showAlert(
                    requireBaseActivity(),
                    resources.getString(R.string.error_connection_offline)
                )
            }
        }


    }
    override fun getScreenName(): String = FRAGMENT_TAG

    /**
     * The listener is set and the request added to the disposables before editLock2 starts the
     * call. The key's lockId and the three snapshot strings are sent. buildForm always yields
     * non-null strings, so the !! on the snapshot's fields hold.
     */
    private fun submitLock() {
        // Without a stored key there is no lock id to send.
        if (lock == null) {
            AppUtils.instance.showAlert(requireBaseActivity(), resources.getString(R.string.keyNull))
            return
        }
        request = ApiRequest()
        request!!.setListener(object : ResponseCallback<BaseResponse> {
            override fun onError(e: SdkException) {
                // Removed from the disposables before the liveness check, so it is released even
                // when the screen is already gone.
                removeDisposable(request)
                // No progress dialog or alert is touched once the activity is gone.
                if (!isActivityAlive()) {
                    return
                }
                AppUtils.instance.dismissProgress()

                // An error without a message only dismisses the progress indicator.
                if (e.message != null)
                    AppUtils.instance.showAlert(requireBaseActivity(), e.message!!)
            }

            override fun onSuccess(result: BaseResponse) {
                removeDisposable(request)
                if (!isActivityAlive()) {
                    return
                }
                AppUtils.instance.dismissProgress()
                // Repeats initData's lookup when lock is null at response time.
                if (lock == null) {
                    val token = PrefsUtils.getStringPref(context, "token")
                    lock = KeyRepository.findKeyByTokenAndLockMac(token, address)
                }
                if (lock != null) {
                    // The form is rebuilt from the fields as they are now. The local key then gets
                    // the same mapping that refreshViews reads.
                    savedForm = buildForm()
                    lock!!.lockType = savedForm!!.lockName
                    lock!!.extra = savedForm!!.city
                    lock!!.remark = savedForm!!.address

                    KeyRepository.updateKey(lock)
                }
                // Set to true after every successful response, even when no key was found to
                // update.
                PrefsUtils.putBooleanPref(context, "reload_db", true)
                requireBaseActivity().onBackPressed()
            }
        })
        // This snapshot supplies the values sent to the server; onSuccess builds its own from the
        // fields as they are at that point.
        savedForm = buildForm()
        AppUtils.instance.showProgress(requireContext())
        addDisposable(request)

        request!!.editLock2(
            lock!!.lockId.toString(), savedForm!!.lockName!!, savedForm!!.city!!,
            savedForm!!.address!!
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        restored = false
    }

    /**
     * Reads the three fields' current text into a new LockAddress, so an empty field becomes an
     * empty string. It needs the view to exist, because requireView throws when there is none.
     */
    private fun buildForm(): LockAddress {
        val form = LockAddress()
        form.lockName =
            requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_lock_name_text).text.toString()
        form.city =
            requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_city_text).text.toString()
        form.address =
            requireView().findViewById<EditTextRegular>(ViewIds.lock_profile_fragment_address_text).text.toString()
        return form
    }
}
