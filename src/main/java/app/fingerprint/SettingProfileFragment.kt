package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.lock.ViewIds
import app.api.request.ApiRequest
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment
import app.lock.data.KeyRepository
import app.lock.model.UserProfile
import app.error.SdkException
import app.api.AvatarResponse
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import co.sybera.app.R
import co.sybera.app.view.CustomSpinnerView
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.PhotoSelectorView
import co.sybera.app.view.TextViewRegular

class SettingProfileFragment : BaseFragment(), View.OnClickListener {
    /**
     * Profile waiting to be applied by the next refreshViews, which clears it after use. It is
     * filled by setProfileData, by initData from a saved bundle, by onPause, and during
     * submitProfile and saveProfile.
     */
    private var profileData: UserProfile? = null
    private var isRestored: Boolean? = null
    private val bundleKey = "ProfileData"
    /**
     * Gender spinner entries: the title string at index 0, then each entry of the gender array in
     * order.
     */
    private var genderList: ArrayList<String>? = null
    /**
     * Both requests are kept in fields so their callbacks can pass the same object to
     * removeDisposable after it was given to addDisposable.
     */
    var saveRequest: ApiRequest<AvatarResponse>? = null
    var avatarRequest: ApiRequest<AvatarResponse>? = null

    companion object {
        var TAG: String = "SettingProfileFragments"

    }override fun getLayoutId(): Int {
        return R.layout.fragment_setting_profile
    }

    override fun getScreenName(): String {
        return TAG
    }

    override fun getCameraRequestCode(): Int {
        return 11
    }

    override fun getGalleryRequestCode(): Int {
        return 12
    }

    override fun getCropRequestCode(): Int {
        return 13
    }


    /**
     * The title is inserted at index 0 after the loop, which shifts every gender down one place.
     * For example, an array of two genders becomes [title, first, second].
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isRestored = false
        genderList = ArrayList()
        val genders = resources.getStringArray(R.array.profile_gender_array)
        for (gender in genders) {
            genderList!!.add(gender)
        }
        genderList!!.add(0, resources.getString(R.string.profile_gender_title))
    }

    /**
     * If the bundle holds no UserProfile under bundleKey, for example because null was saved,
     * profileData keeps whatever it already held.
     */
    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            isRestored = true
            val obj = savedInstanceState.getSerializable(bundleKey)
            if (obj is UserProfile) {
                profileData = obj
            }
        } else {
            isRestored = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read from the views rather than profileData, which refreshViews clears after use. With
        // no view (kept on the back stack), profileData holds what onPause read from them.
        val profile = if (view != null) readProfileFromViews() else profileData
        outState.putSerializable(bundleKey, profile)
        super.onSaveInstanceState(outState)
    }

    override fun setListeners() {
        requireView().findViewById<View>(ViewIds.profile_fragment_back_btn).setOnClickListener(this)
        requireView().findViewById<View>(ViewIds.profile_fragment_save_btn).setOnClickListener(this)
        requireView().findViewById<PhotoSelectorView>(ViewIds.profile_fragment_avatar)!!.setListener(object : PhotoSelectorView.PhotoSelectorListener {
            override fun onGalleryClick() {
                pickImage()
            }

            override fun onCameraClick() {
                takePhoto()
            }
        })
    }

    /**
     * readProfileFromViews needs the view, so this relies on the view still existing when the
     * fragment pauses.
     */
    override fun onPause() {
        // Keeps unsaved edits from the views so the next refreshViews puts them back.
        profileData = readProfileFromViews()
        super.onPause()
    }

    /**
     * Null profile fields become empty strings. An empty avatar shows the placeholder drawable,
     * and any other value is passed as a path to the photo selector. With no pending profileData,
     * the views are left untouched.
     */
    override fun refreshViews() {
        if (isRestored == false) isRestored = true
        if (profileData == null) return
        val name: String = profileData!!.fullname ?: ""
        val email: String = profileData!!.email ?: ""
        val phone: String = profileData!!.phone ?: ""
        val gender: String = profileData!!.gender ?: ""
        val avatar: String = profileData!!.avatar ?: ""
        requireView().findViewById<EditTextRegular>(ViewIds.profile_fragment_name_text).setText(name)
        requireView().findViewById<TextViewRegular>(ViewIds.profile_fragment_email_text).text = email
        requireView().findViewById<TextViewRegular>(ViewIds.profile_fragment_phone_text).text = phone
        if (avatar.isEmpty()) {
            requireView().findViewById<PhotoSelectorView>(ViewIds.profile_fragment_avatar)!!.setEmptyImage(R.drawable.ic_put_photo)
        } else {
            requireView().findViewById<PhotoSelectorView>(ViewIds.profile_fragment_avatar)!!.setPhotoPath(avatar)
        }
        selectGender(gender)
        // The data is applied once and then dropped, so a later refreshViews call leaves what the
        // user has typed in place.
        profileData = null
    }




    /**
     * The clicked view is matched by comparing it with the views looked up by id. Saving needs a
     * non-empty name and then an available network, and the offline alert is shown only once the
     * name check passes.
     */
    override fun onClick(view: View?) {
        if (view == requireView().findViewById<ImageView>(ViewIds.profile_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
        } else if (view == requireView().findViewById<ImageView>(ViewIds.profile_fragment_save_btn)) {
            if (isNameValid) {
                if (AppUtils.isNetworkAvailable(requireContext())) {
                    submitProfile()
                } else {
                    AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.error_connection_offline))
                }
            }
        }
    }

    /**
     * Only the selector's displayed path changes here. The new photo reaches the server when
     * submitProfile reads filePath back through readProfileFromViews.
     */
    override fun onPhotoSelected(filePath: String) {
        requireView().findViewById<PhotoSelectorView>(ViewIds.profile_fragment_avatar)!!.setPhotoPath(filePath)
    }

    /**
     * Reading this property has a side effect: each read with an empty name field shows an alert.
     */
    val isNameValid: Boolean
        get() {
            var isValid = true
            if (InputValidator.isViewTextEmpty(requireView().findViewById<EditTextRegular>(ViewIds.profile_fragment_name_text))) {
                isValid = false
                AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.username_empty))
            }
            return isValid
        }

    fun submitProfile() {
        val profile = readProfileFromViews()
        profileData = profile
        AppUtils.showProgress(requireContext())
        val avatar = profile.avatar ?: ""
        // A local photo is uploaded first; an empty path or a remote URL is saved directly
        if (avatar.isNotEmpty() && !avatar.startsWith("http")) {
            uploadAvatar(avatar)
        } else {
            saveProfile(avatar)
        }
    }

    /**
     * Both outcomes lead to saveProfile. On success it gets the returned avatar URL, or "" when
     * that URL is null or empty. On error it gets "", so the profile is still saved. Callbacks act
     * only while the activity is alive.
     */
    private fun uploadAvatar(photoPath: String) {
        avatarRequest = ApiRequest()
        avatarRequest!!.setListener(object : ResponseCallback<AvatarResponse> {
            override fun onSuccess(avatarResponse: AvatarResponse) {
                removeDisposable(avatarRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    val url = avatarResponse.avatar
                    saveProfile(if (!url.isNullOrEmpty()) url else "")
                }
            }

            override fun onError(error: SdkException) {
                removeDisposable(avatarRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    saveProfile("")
                }
            }
        })
        AppUtils.showProgress(requireContext())
        addDisposable(avatarRequest)
        avatarRequest!!.uploadProfilePicture(photoPath)
    }

    /**
     * The profile sent to the server is re-read from the views, with its avatar replaced by
     * photoPath. The user may have edited the fields since submitProfile read them, and the
     * re-read picks up those edits.
     */
    private fun saveProfile(photoPath: String) {
        saveRequest = ApiRequest()
        saveRequest!!.setListener(object : ResponseCallback<AvatarResponse> {
            override fun onSuccess(avatarResponse: AvatarResponse) {
                removeDisposable(saveRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    // The views are read once more on success, so the stored name, phone, email
                    // and gender reflect the views at response time. The stored avatar comes from
                    // the response instead, while saved.avatar holds the selector's path.
                    profileData = readProfileFromViews()
                    val ctx = requireContext()
                    val saved = profileData!!
                    PrefsUtils.putStringPref(ctx, "username", saved.fullname)
                    PrefsUtils.putStringPref(ctx, "userphone", saved.phone)
                    PrefsUtils.putStringPref(ctx, "useremail", saved.email)
                    PrefsUtils.putStringPref(ctx, "usergender", saved.gender)
                    PrefsUtils.putStringPref(ctx, "useravatar", avatarResponse.avatar)
                    PrefsUtils.putBooleanPref(ctx, "isprofilechanged", true)
                    // Both flags are set to true after every successful save, whether or not any
                    // field actually changed.
                    PrefsUtils.putBooleanPref(ctx, "reload_db", true)
                    // Receives the profile as read from the views together with the stored token.
                    KeyRepository.updateKeysForUser(
                        saved,
                        PrefsUtils.getStringPref(ctx, "token")
                    )
                    // Leaves the screen only after the preferences and keys have been updated.
                    requireBaseActivity().onBackPressed()
                }
            }

            override fun onError(error: SdkException) {
                removeDisposable(saveRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    // With a null message the progress is dismissed but no alert is shown.
                    if (error.message != null) {
                        AppUtils.showAlert(requireBaseActivity(), error.message!!)
                    }
                }
            }
        })
        val profile = readProfileFromViews()
        profileData = profile
        profile.avatar = photoPath
        AppUtils.showProgress(requireContext())
        addDisposable(saveRequest)
        saveRequest!!.editProfile(
            profile.fullname!!,
            profile.phone!!,
            profile.email!!,
            profile.gender!!,
            profile.avatar!!
        )
    }

    /**
     * Builds a new UserProfile on every call. The user id comes from the "open_id" preference and
     * not from any profile passed in. This requires the view, since every field is read from it.
     */
    fun readProfileFromViews(): UserProfile {
        val profile = UserProfile()
        profile.userId = PrefsUtils.getIntPref(requireContext(), "open_id")
        val name = requireView().findViewById<EditTextRegular>(ViewIds.profile_fragment_name_text)
        profile.fullname = name.text.toString()
        val email = requireView().findViewById<TextViewRegular>(ViewIds.profile_fragment_email_text)
        profile.email = email.text.toString()
        val phone = requireView().findViewById<TextViewRegular>(ViewIds.profile_fragment_phone_text)
        profile.phone = phone.text.toString()
        profile.avatar = requireView().findViewById<PhotoSelectorView>(ViewIds.profile_fragment_avatar).filePath
        profile.gender = requireView().findViewById<CustomSpinnerView>(ViewIds.profile_fragment_gender_spinner).selectedItem
        return profile
    }

    /**
     * Installs genderList, including its title entry, and starts at selection 0. selectGender
     * indexes against this same list.
     */
    private fun populateGenderSpinner(convertView: View) {
        val genderSpinner = convertView.findViewById<CustomSpinnerView>(ViewIds.profile_fragment_gender_spinner)
        genderSpinner.setArray(genderList!!)
        convertView.findViewById<CustomSpinnerView>(ViewIds.profile_fragment_gender_spinner).setSelection(0)
    }

    fun setProfileData(data: UserProfile) {
        this.profileData = data
    }

    /**
     * The gender is looked up in genderList, and one less than its index is selected. With [title,
     * first, second], "second" at index 2 gives selection 1. A null, empty or unlisted gender
     * falls back to position 1, which is selection 0, matching the starting selection from
     * populateGenderSpinner.
     */
    fun selectGender(gender: String?) {
        var position = 1
        if (gender != null && !gender.isEmpty()) {
            position = genderList!!.indexOf(gender)
        }
        if (position == -1) {
            position = 1
        }
        requireView().findViewById<CustomSpinnerView>(ViewIds.profile_fragment_gender_spinner).setSelection(position - 1)
    }

    /**
     * The spinner receives its entries as soon as the view exists, so they are present for
     * selectGender when refreshViews runs.
     */
    override fun onViewCreated(view: View) {
        populateGenderSpinner(view)
    }

}
