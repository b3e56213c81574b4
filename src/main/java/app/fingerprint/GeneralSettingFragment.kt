/*
 * Drives a general settings screen whose rows open other pages in MainActivity or log the user
 * out. refreshViews fills in the name and phone from stored preferences and hides rows based on
 * the social-login and hub-mode flags. The profile row copies the stored user fields into a
 * UserProfile before showing the profile page. Each other navigation row uses a stateless
 * singleton listener that closes the drawer and shows one new page. Logout goes through a
 * confirmation dialog; on confirm it clears the session, ends the hub state where hub mode is on,
 * then starts LandingActivity and finishes the current activity.
 */
package app.fingerprint

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import app.lock.ViewIds
import app.lock.model.UserProfile
import app.error.SdkException
import app.api.HubUserResponse
import app.ui.fragment.BaseFragment2
import app.dialog.ConfirmDialogFragment
import app.api.request.ApiRequest
import app.network.callback.ResponseCallback
import app.util.AppUtils
import app.util.PrefsUtils
import app.util.StringUtils
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.activity.LandingActivity
import co.sybera.app.activity.MainActivity
import co.sybera.app.service.NewportHub
import co.sybera.app.view.TextViewNavigationBold

class GeneralSettingFragment : BaseFragment2() {

    override fun getScreenName(): String = fragmentName

    override fun setListeners() {
        requireView().findViewById<LinearLayout>(ViewIds.general_setting_profile_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // This throws if MainActivity.instance returns null, so it relies on a live
                // MainActivity.
                val mainActivity = MainActivity.instance!!
                // The drawer is closed before the new page is shown, the same order every row
                // listener in this class follows.
                mainActivity.closeDrawer()

                val settingProfileFragment = SettingProfileFragment()
                // Fills a fresh UserProfile from five preference keys, so the profile page
                // receives the values saved at the moment of the click.
                val profileData = UserProfile()
                profileData.setFullname(
                    PrefsUtils.getStringPref(
                        requireBaseActivity(),
                        "username"
                    )
                )
                profileData.setEmail(
                    PrefsUtils.getStringPref(
                        requireBaseActivity(),
                        "useremail"
                    )
                )
                profileData.setPhone(
                    PrefsUtils.getStringPref(
                        requireBaseActivity(),
                        "userphone"
                    )
                )
                profileData.setAvatar(
                    PrefsUtils.getStringPref(
                        requireBaseActivity(),
                        "useravatar"
                    )
                )
                profileData.setGender(
                    PrefsUtils.getStringPref(
                        requireBaseActivity(),
                        "usergender"
                    )
                )

                settingProfileFragment.setProfileData(profileData)

                mainActivity.showPage(settingProfileFragment)
            }
        })
        // These rows use the nested object listeners below; being singletons, they keep no
        // reference to this fragment and reach the activity only through MainActivity.instance.
        requireView().findViewById<LinearLayout>(ViewIds.general_setting_pasword_btn).setOnClickListener(PasswordClickListener)
        requireView().findViewById<LinearLayout>(ViewIds.general_setting_notification_btn).setOnClickListener(NotificationClickListener)
        requireView().findViewById<LinearLayout>(ViewIds.general_setting_about_btn).setOnClickListener(AboutClickListener)
        requireView().findViewById<LinearLayout>(ViewIds.general_setting_faq_btn).setOnClickListener(FaqClickListener)
        requireView().findViewById<LinearLayout>(ViewIds.general_setting_contact_btn).setOnClickListener(ContactClickListener)
        requireView().findViewById<LinearLayout>(ViewIds.general_setting_privacy_btn).setOnClickListener(PrivacyClickListener)
        requireView().findViewById<LinearLayout>(ViewIds.general_setting_logout_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val mainActivity = MainActivity.instance!!
                mainActivity.closeDrawer()

                val confirmDialogFragment =
                    ConfirmDialogFragment()
                // The confirmation text is fixed; nothing happens until the user answers the
                // dialog.
                confirmDialogFragment.setContent("Are you sure you want to logout?")

                confirmDialogFragment.setListener(object : ConfirmDialogFragment.ConfirmListener {
                    override fun onConfirm() {
                        // The hub id is read before any preference is cleared, because deleteHub2
                        // is given this value.
                        val hubId = PrefsUtils.getStringPref(
                            context,
                            "hub_id"
                        )

                        // Hub mode adds extra steps: the hub is deleted on the server and the hub
                        // service is stopped; otherwise the session token is cleared at once. The
                        // preference clear and the switch to LandingActivity below run in both modes.
                        if (PrefsUtils.getBooleanPref(
                                App.getAppContext(), "hub_mode"
                            )
                        ) {

                            // In the callback, onSuccess logs the deleted hub id, blanks hub_id,
                            // hub_token, token, open_id and refresh_token, and stops the
                            // NewportHub service. onError is empty, so after a failed delete only
                            // the steps outside the callback take effect.
                            val deleteRequest = ApiRequest<HubUserResponse>()
                            deleteRequest.setListener(object : ResponseCallback<HubUserResponse> {
                                override fun onSuccess(response: HubUserResponse) {

                                    AppUtils.instance.logMessage(
                                        android.util.Log.INFO,
                                        "Deleted Hub ID = " + response.getHubId()
                                    )


                                    // remove hub data form preferences

                                    PrefsUtils.putStringPref(
                                        context,
                                        "hub_id",
                                        ""
                                    )

                                    PrefsUtils.putStringPref(
                                        context,
                                        "hub_token",
                                        ""
                                    )


                                    // remove user data from preferences

                                    PrefsUtils.putStringPref(
                                        context,
                                        "token",
                                        ""
                                    )

                                    PrefsUtils.putStringPref(
                                        context,
                                        "open_id",
                                        ""
                                    )

                                    PrefsUtils.putStringPref(
                                        context,
                                        "refresh_token",
                                        ""
                                    )


                                    // Stops the service through the activity captured when the
                                    // logout row was clicked, not through this fragment's context.
                                    mainActivity.stopService(
                                        Intent(
                                            mainActivity,
                                            NewportHub::class.java
                                        )
                                    )


                                }

                                override fun onError(error: SdkException) {

                                }

                            })

                            // Sends the delete request with the hub id read above, once the
                            // listener is attached.
                            deleteRequest.deleteHub2(hubId)


                            val serviceIntent = Intent(
                                context,
                                NewportHub::class.java
                            )
                            // The hub service is also stopped here directly, independently of the
                            // server's answer.
                            requireContext().stopService(serviceIntent)

                        } else {
                            // Outside hub mode, only the session token is blanked here, before the
                            // shared clearing below.
                            PrefsUtils.putStringPref(context, "token", "")
                        }



                        // Runs in both modes, after the mode-specific steps.
                        PrefsUtils.clearUserData(
                            context
                        )

                        // Starts the landing screen, then finishes the host activity, so the
                        // settings screen is gone after logout.
                        LandingActivity.start(requireBaseActivity())
                        requireBaseActivity().finish()
                    }

                    override fun onCancel() {

                    }
                })

                // The dialog is added without a tag through the child fragment manager, so this
                // fragment hosts it.
                val fragmentTransaction = childFragmentManager.beginTransaction()
                fragmentTransaction.add(confirmDialogFragment, null)
                fragmentTransaction.commit()
            }
        })

    }

    override fun initData(savedInstanceState: Bundle?) {

    }

    override fun refreshViews() {
        val name = PrefsUtils.getStringPref(
            context,
            "username"
        )

        val phone = PrefsUtils.getStringPref(
            context,
            "userphone"
        )

        // capitalizeWords formats the stored name for display, while the phone is shown exactly as
        // stored.
        requireView().findViewById<TextViewNavigationBold>(ViewIds.general_setting_name_text).text =
            StringUtils.capitalizeWords(name)
        requireView().findViewById<TextViewNavigationBold>(ViewIds.general_setting_phone_text).text =
            phone
        // Users who signed in through a social account get no password row. The else branch makes
        // the row visible again, so on every refresh its visibility matches the current flag.
        if (PrefsUtils.getBooleanPref(
                context,
                "is_login_with_scoial"
            )
        ) {
            requireView().findViewById<LinearLayout>(ViewIds.general_setting_pasword_btn)
                .visibility = android.view.View.GONE
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.general_setting_pasword_btn)
                .visibility = android.view.View.VISIBLE
        }
        // In hub mode the user-related and info sections are hidden. No branch here makes them
        // visible, so when hub mode is off they keep whatever visibility they already had.
        if (PrefsUtils.getBooleanPref(
                context,
                "hub_mode"
            )
        ) {
            requireView().findViewById<LinearLayout>(ViewIds.general_settings_user_related)
                .visibility = android.view.View.GONE
            requireView().findViewById<LinearLayout>(ViewIds.general_settings_info)
                .visibility = android.view.View.GONE
        }
    }

    override fun onViewCreated(view: View) {

    }


    override fun getLayoutId(): Int = R.layout.fragment_setting_general

    /**
     * Each nested listener object is stateless: it closes the drawer and shows a newly created
     * instance of one page.
     */
    object PasswordClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val mainActivity = MainActivity.instance!!
            mainActivity.closeDrawer()
            mainActivity.showPage(ChangePasswordFragment())
        }
    }

    object NotificationClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val mainActivity = MainActivity.instance!!
            mainActivity.closeDrawer()
            mainActivity.showPage(NotificationSettingFragment())
        }
    }

    object AboutClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val mainActivity = MainActivity.instance!!
            mainActivity.closeDrawer()
            mainActivity.showPage(AboutUsFragment())
        }
    }

    object FaqClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val mainActivity = MainActivity.instance!!
            mainActivity.closeDrawer()
            mainActivity.showPage(FaqFragment())
        }
    }

    /**
     * Opens the ContactUsFragment from this package.
     */
    object ContactClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val mainActivity = MainActivity.instance!!
            mainActivity.closeDrawer()
            mainActivity.showPage(ContactUsFragment())
        }
    }

    object PrivacyClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val mainActivity = MainActivity.instance!!
            mainActivity.closeDrawer()
            mainActivity.showPage(PrivacyPolicyFragment())
        }
    }

    companion object {
        /**
         * Backs both getScreenName and getFragmentName, so the two always report the same tag.
         */
        private var fragmentName = "SettingGeneralFragment"

        /**
         * Returns the same tag that getScreenName() reports, for use without an instance.
         */
        fun getFragmentName(): String {
            return fragmentName
        }
    }

}
