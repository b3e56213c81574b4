/*
 * Shows one guest's access to a lock and lets the user edit or revoke it. The caller hands over
 * the lock MAC address and the guest through setDetails. initData restores both from a saved
 * bundle and looks up the matching Key by stored token and MAC. refreshViews then builds the
 * avatar, status, date range and summary line from guest and key, applying results that other
 * screens leave in preferences. Removal goes through a confirm dialog, then the deleteGuest2
 * request, then removeGuestLocally, which prunes the guest from the key's JSON keyGroup and
 * deletes its notification before navigating back.
 */
package app.fingerprint

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.api.BaseResponse
import app.api.KeyListResponse2
import app.api.request.ApiRequest
import app.dialog.ConfirmDialogFragment
import app.error.SdkException
import app.lock.data.KeyRepository
import app.lock.data.NotificationRepository
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.util.AppUtils
import app.util.PrefsUtils
import app.util.StringUtils
import app.util.ViewUtils
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.TextViewRegular
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class KeyDetailFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Lock MAC used by initData to find the Key and passed on to the edit screen; saved under
     * macAddressKey so it survives recreation.
     */
    var macAddress: String? = null
    /**
     * Key found in initData for the current token and MAC, or null when none matches; it drives
     * the admin layout and the lock name, and is rewritten when a guest is removed.
     */
    var key: Key? = null
    /**
     * Guest being shown, coming from setDetails, from the saved bundle, or from the edit result
     * JSON read in refreshViews.
     */
    var guest: KeyListResponse2.KeyUser? = null

    /**
     * Set to false in onCreate, set to true when initData receives a bundle, and flipped to true
     * on the first refreshViews.
     */
    var stateRestored: Boolean? = null

    /**
     * Removal request kept in a field so the callbacks can hand the same instance to
     * removeDisposable.
     */
    var request: ApiRequest<BaseResponse>? = null

    private val macAddressKey = "ACCESS_DETAIL_MAC_ADDRESS"
    private val guestKey = "ACCESS_DETAIL_KEY"

    /**
     * Full month names in a fixed US locale make the date width vary, which is why the spans below
     * are computed from string lengths instead of fixed offsets.
     */
    private val dateFormat = SimpleDateFormat("MMMM dd yyyy hh:mm a", Locale.US)

    companion object {
        // Also returned as the screen name by getScreenName.
        var FRAGMENT_TAG = "EKeyDetailFragments"
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_ekey_detail
    }

    override fun onViewCreated(view: View) {}

    /**
     * Only the guest and MAC are saved; the Key is not, because initData queries it again from
     * these two values.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(guestKey, guest)
        outState.putString(macAddressKey, macAddress)
        super.onSaveInstanceState(outState)
    }

    /**
     * All three buttons share this fragment as listener; onClick tells them apart by view
     * identity.
     */
    override fun setListeners() {
        val backBtn = requireView().findViewById<android.widget.ImageView>(app.lock.ViewIds.ekey_detail_fragment_back_btn)
        backBtn.setOnClickListener(this)

        val editBtn =
            requireView().findViewById<android.widget.Button>(app.lock.ViewIds.ekey_detail_fragment_edit_btn)
        editBtn.setOnClickListener(this)

        val removeBtn =
            requireView().findViewById<android.widget.Button>(app.lock.ViewIds.ekey_detail_fragment_remove_btn)
        removeBtn.setOnClickListener(this)
    }

    override fun refreshViews() {
        if (stateRestored == false) {
            stateRestored = true
        }

        // The edit screen leaves the updated guest as JSON in the preferences
        val guestString = PrefsUtils.getStringPref(context, "access_edit_result")
        // An empty string marks the result as already consumed; writing "" back after parsing
        // stops later refreshes from overwriting the current guest again.
        if (guestString != null && guestString.isNotEmpty()) {
            guest = Gson().fromJson<KeyListResponse2.KeyUser>(
                guestString,
                KeyListResponse2.KeyUser::class.java,
            )
            PrefsUtils.putStringPref(context, "access_edit_result", "")
        }

        // Stays empty when no Key matched, so the summary line then ends without a lock name.
        var lockName: String? = ""
        val currentKey = this.key

        if (currentKey != null) {
            val adminLayout = requireView().findViewById<LinearLayout>(
                app.lock.ViewIds.ekey_detail_fragment_admin_layout,
            )
            adminLayout.setVisibility(View.VISIBLE)
            // The admin layout follows adminFlag here, but the master-key branch below hides it
            // again whatever the flag says.
            if (currentKey.adminFlag) {
                adminLayout.setVisibility(View.VISIBLE)
            } else {
                adminLayout.setVisibility(View.GONE)
            }
            // The name is lockType, or the unknown label when lockType is blank, then ", " plus
            // extra when extra is set; a blank lockType with extra "Front" gives "<unknown>,
            // Front".
            lockName = currentKey.lockType
            val keyLockName = currentKey.extra
            if (lockName == null || lockName.isEmpty()) {
                lockName = resources.getString(R.string.unknown)
            }
            if (keyLockName != null && keyLockName.isNotEmpty()) {
                lockName += ", " + keyLockName
            }
        }

        var guestDisplayName: String? = null
        var avatarUrl: String? = null
        // Defaulting both dates to 0 means a missing guest falls into the permanent branch below,
        // since 0 is not negative and the end is 0.
        var startDate: Long? = 0L
        var endDate: Long? = 0L
        if (guest != null) {
            // The profile flag is cleared before the comparison, so only the first refresh after a
            // profile change copies the stored username and avatar, and only when the guest's
            // openid equals the stored open_id.
            val profilechanged = PrefsUtils.getBooleanPref(context, "isprofilechanged")
            if (profilechanged) {
                PrefsUtils.putBooleanPref(context, "isprofilechanged", false)
                val openid = guest!!.openid
                val openId = PrefsUtils.getIntPref(context, "open_id")
                // The guest is the current user: show the freshly edited profile
                if (openid != null && openid == openId) {
                    guest!!.username = PrefsUtils.getStringPref(
                        requireBaseActivity(),
                        "username",
                    )
                    guest!!.avatar = PrefsUtils.getStringPref(
                        requireBaseActivity(),
                        "useravatar",
                    )
                }
            }
            avatarUrl = guest!!.avatar
            guestDisplayName = guest!!.username
            startDate = guest!!.startDate
            endDate = guest!!.endDate
        }

        if (guestDisplayName == null || guestDisplayName.isEmpty()) {
            guestDisplayName = resources.getString(R.string.unknown)
        }
        // Replaces every case-sensitive occurrence of the prefix, so "acmelock_ann" becomes "ann".
        guestDisplayName = guestDisplayName.replace("acmelock_", "", false)
        // Nulls become 0 so the comparisons below can use the values as plain Longs.
        if (startDate == null) {
            startDate = 0L
        }
        if (endDate == null) {
            endDate = 0L
        }
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            avatarUrl = ""
        }

        // DATA caches the downloaded bytes on disk; the image is decoded at 140dp square, cropped
        // to a circle and shown without animation, with the empty-profile icon while loading and
        // on failure.
        val options = RequestOptions()
        options.diskCacheStrategy(DiskCacheStrategy.DATA)
        options.placeholder(R.drawable.ic_empty_profile)
        options.error(R.drawable.ic_empty_profile)
        options.override(ViewUtils.dpToPx(140), ViewUtils.dpToPx(140))
        options.circleCrop()
        options.dontAnimate()

        Glide
            .with(context!!)
            .load(avatarUrl)
            .apply(options)
            .into(requireView().findViewById<ImageView>(app.lock.ViewIds.ekey_detail_fragment_avatar))

        // A negative start date marks the master key: the master label is shown, the date line is
        // hidden and admin actions are hidden too.
        if (startDate < 0) {
            val statusText = requireView().findViewById<TextViewRegular>(
                app.lock.ViewIds.ekey_detail_fragment_status,
            )
            statusText.setText(context!!.resources.getString(R.string.ekey_list_master))
            val dateText =
                requireView().findViewById<TextViewRegular>(app.lock.ViewIds.ekey_detail_fragment_date)
            dateText.setVisibility(View.GONE)

            val adminLayout = requireView().findViewById<LinearLayout>(
                app.lock.ViewIds.ekey_detail_fragment_admin_layout,
            )
            adminLayout.setVisibility(View.GONE)
        } else {
            // The string comparison is equivalent to endDate == 0L; a zero end means permanent
            // access with no date line.
            if (endDate.toString() == "0") {
                val statusText = requireView().findViewById<TextViewRegular>(
                    app.lock.ViewIds.ekey_detail_fragment_status,
                )
                statusText.setText(context!!.resources.getString(R.string.door_permanent))
                val dateText =
                    requireView().findViewById<TextViewRegular>(app.lock.ViewIds.ekey_detail_fragment_date)
                dateText.setVisibility(View.GONE)
            } else {
                val statusText = requireView().findViewById<TextViewRegular>(
                    app.lock.ViewIds.ekey_detail_fragment_status,
                )
                statusText.setText(context!!.resources.getString(R.string.ekey_list_temporer2))
                val dateText =
                    requireView().findViewById<TextViewRegular>(app.lock.ViewIds.ekey_detail_fragment_date)
                dateText.setVisibility(View.VISIBLE)
                // Both values are taken as epoch milliseconds and formatted in the device's
                // default time zone.
                val start = Date()
                start.setTime(startDate)
                val end = Date()
                end.setTime(endDate)
                val startString = dateFormat.format(start)
                val endString = dateFormat.format(end)
                val fromString = context!!.resources.getString(R.string.ekey_list_temporer4)
                val toString = context!!.resources.getString(R.string.ekey_list_temporer3)
                val prefixText = fromString + " $startString"
                val suffixText = toString + " $endString"
                val dateLine = "$prefixText $suffixText"
                val text = SpannableString(dateLine)
                var color = ContextCompat.getColor(context!!, R.color.green_main)
                // The text is "<from> <start> <to> <end>". Skipping fromString and one space
                // leaves the start date. With a 4-char from word and a 20-char date, prefixText
                // is 25 chars and this span is 5..25.
                text.setSpan(
                    ForegroundColorSpan(color), fromString.length + 1,
                    prefixText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                color = ContextCompat.getColor(context!!, R.color.green_main)
                text.setSpan(
                    ForegroundColorSpan(color), fromString.length + 1,
                    prefixText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Bold covers the same start-date range that the colour spans cover.
                text.setSpan(
                    StyleSpan(
                        Typeface.BOLD,
                    ),
                    fromString.length + 1,
                    prefixText.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE,
                )
                val color2 = ContextCompat.getColor(
                    context!!,
                    R.color.green_main,
                )
                // This skips prefixText, a space, the to word and a space. With a 25-char
                // prefix and a 2-char to word, the end date starts at 29.
                text.setSpan(
                    ForegroundColorSpan(color2),
                    prefixText.length + toString.length + 2,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                text.setSpan(
                    StyleSpan(
                        Typeface.BOLD,
                    ),
                    prefixText.length + toString.length + 2,
                    text.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE,
                )

                dateText.setText(text)
            }
        }

        // Capitalising here, before text2 is built, keeps the span offsets below in step with the
        // final strings.
        guestDisplayName = StringUtils.capitalizeWords(guestDisplayName)
        lockName = StringUtils.capitalizeWords(lockName)

        // The line is "<name> <hasAccess> <lockName>"; the name is highlighted from 0, and the
        // lock name from name length plus phrase length plus 2 for the two spaces. A 3-char name
        // and a 13-char phrase put the lock name at 18.
        val hasAccess = context!!.resources.getString(R.string.ekey_detail_has_access)
        val text2 =
            guestDisplayName + " " + hasAccess + " " + lockName
        val text = SpannableString(text2)
        val color = ContextCompat.getColor(context!!, R.color.green_main)
        text.setSpan(
            ForegroundColorSpan(color),
            0,
            guestDisplayName.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        text.setSpan(
            StyleSpan(
                Typeface.BOLD,
            ),
            0,
            guestDisplayName.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE,
        )
        val color2 = ContextCompat.getColor(context!!, R.color.green_main)
        text.setSpan(
            ForegroundColorSpan(color2),
            guestDisplayName.length + hasAccess.length + 2,
            text2.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        text.setSpan(
            StyleSpan(
                Typeface.BOLD,
            ),
            guestDisplayName.length + hasAccess.length + 2,
            text2.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE,
        )

        val tv = requireView().findViewById<TextViewRegular>(app.lock.ViewIds.ekey_detail_fragment_content)
        tv.setText(text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresh instances start unrestored; initData overrides this when a bundle is present.
        stateRestored = false
    }

    /**
     * Saved values replace those from setDetails only when present and non-empty; the Key lookup
     * then always runs, even when macAddress is still null.
     */
    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            stateRestored = true
            val savedGuest = savedInstanceState.getSerializable(guestKey)
            val macString = savedInstanceState.getString(macAddressKey)
            if (macString != null && macString.isNotEmpty()) {
                macAddress = macString
            }
            if (savedGuest != null) {
                if (savedGuest is KeyListResponse2.KeyUser) guest =
                    savedGuest
            }
        } else {
            stateRestored = false
        }

        key = KeyRepository.findKeyByTokenAndLockMac(
            PrefsUtils.getStringPref(context, "token"),
            macAddress,
        )
    }

    /**
     * Must be called before the edit or remove buttons are used, as both read macAddress and guest
     * with non-null assertions.
     */
    fun setDetails(macAddress: String, guest: KeyListResponse2.KeyUser) {
        this.macAddress = macAddress
        this.guest = guest
    }

    /**
     * The request is registered with addDisposable before it is sent, and each callback
     * unregisters it. Both callbacks return early if the activity is gone, so no UI is touched
     * after the screen closes. Success cleans up local data and goes back; errors show their
     * message, when one exists, in an alert.
     */
    fun requestRemove() {
        request = ApiRequest<BaseResponse>()
        request!!.setListener(
            object : ResponseCallback<BaseResponse> {
                override fun onSuccess(baseResponse: BaseResponse) {
                    removeDisposable(request)
                    if (!isActivityAlive()) return

                    AppUtils.dismissProgress()
                    removeGuestLocally()
                    (requireBaseActivity()).onBackPressed()
                }

                override fun onError(exception: SdkException) {
                    removeDisposable(request)
                    if (!isActivityAlive()) return

                    AppUtils.dismissProgress()
                    if (exception.message != null) {
                        AppUtils.showAlert(
                            requireBaseActivity(),
                            exception.message,
                        )
                    }
                }
            },
        )

        AppUtils.showProgress(
            context!!,
        )
        addDisposable(request)
        // Throws if guest or its keyId is null; the id travels as a string.
        request!!.deleteGuest2(guest!!.keyId!!.toString())
    }

    /**
     * Raises the reload_server preference flag, then mirrors the server-side delete locally: it
     * drops the guest from the key's keyGroup JSON and removes any notification stored for that
     * keyId under the current token.
     */
    private fun removeGuestLocally() {
        val context = this.context
        PrefsUtils.putBooleanPref(context, "reload_server", true)

        val currentKey = key
        val removedGuest = guest
        if (currentKey != null && removedGuest != null) {
            var keys = currentKey.keyGroup
            val idToDelete = removedGuest.keyId
            if (keys != null && keys.isNotEmpty()) {
                var keyList = ArrayList<KeyListResponse2.KeyUser>()
                // If keyGroup cannot be parsed, keyList stays empty, no match is found and the
                // stored key is left unchanged.
                try {
                    keyList =
                        Gson().fromJson<ArrayList<KeyListResponse2.KeyUser>>(
                            keys,
                            KeyListToken().type,
                        )
                } catch (ex: java.lang.Exception) {
                }
                var index = 0
                var foundIndex = -1
                // Linear search that stops at the first entry with the same keyId, so only one
                // entry is removed even when several share an id.
                for (key in keyList) {
                    if (key.keyId == idToDelete) {
                        foundIndex = index
                        break
                    }
                    index++
                }

                // The key is re-serialised and written back only when something was removed.
                if (foundIndex >= 0) {
                    keyList.removeAt(foundIndex)
                    keys = Gson().toJson(keyList)
                    currentKey.setKeyGroup(keys)
                    KeyRepository.updateKey(currentKey)
                }
            }

            val token = PrefsUtils.getStringPref(context, "token")
            // keyId was already asserted non-null by requestRemove before the request was sent.
            val notification = NotificationRepository.findKeyNotification(token, idToDelete!!)
            if (notification != null) {
                NotificationRepository.delete(notification)
            }
        }
    }

    /**
     * Each branch compares the clicked view by reference with the view found under that button's
     * id.
     */
    override fun onClick(view: View?) {
        if (view === requireView().findViewById<ImageView>(app.lock.ViewIds.ekey_detail_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
        } else if (view === requireView().findViewById<Button>(
                app.lock.ViewIds.ekey_detail_fragment_edit_btn,
            )
        ) {
            // The edit screen receives the same MAC and guest; both must be set, as they are
            // asserted non-null here, and so is MainActivity.instance.
            val act = MainActivity.instance
            val f = EKeyEditFragment()
            f.setGuestData(macAddress!!, guest!!)
            act!!.showPage(f)
        } else if (view === requireView().findViewById<Button>(
                app.lock.ViewIds.ekey_detail_fragment_remove_btn,
            )
        ) {
            // The connection is checked before any confirmation is shown; offline, only an alert
            // appears. Confirming starts requestRemove, and cancelling does nothing.
            if (AppUtils.isNetworkAvailable(context!!)) {
                val confirmDialog = ConfirmDialogFragment()
                confirmDialog.setContent(resources.getString(R.string.ekey_detail_confirmation))
                confirmDialog.setListener(
                    object : ConfirmDialogFragment.ConfirmListener {
                        override fun onConfirm() {
                            requestRemove()
                        }

                        override fun onCancel() {
                        }
                    },
                )
                // The dialog is added without a tag through the child fragment manager, so it is
                // tied to this fragment.
                childFragmentManager
                    .beginTransaction()
                    .add(confirmDialog, null)
                    .commit()
            } else {
                AppUtils.showAlert(
                    requireBaseActivity(),
                    resources.getString(R.string.error_connection_offline),
                )
            }
        }
    }

    override fun getScreenName(): String = FRAGMENT_TAG

    /**
     * The subclass captures the generic List type so Gson builds KeyUser objects; Gson fills a
     * List type with an ArrayList, which the cast in removeGuestLocally depends on.
     */
    private class KeyListToken : TypeToken<List<KeyListResponse2.KeyUser>>() {}
}
