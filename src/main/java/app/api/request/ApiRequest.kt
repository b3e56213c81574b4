/*
 * Sends the app's server requests through the Retrofit interface held by APIService, one method
 * per endpoint. A caller first gives a listener with setListener and then calls one request
 * method. That method casts the listener to the response type its endpoint returns, wraps it in a
 * handler, stores the handler in callback and the Retrofit Call in currentCall, and enqueues the
 * call so the result arrives asynchronously through the handler. Every request sends the app's
 * client id and secret, and most also send the session token stored under "token". Each new
 * request overwrites callback and currentCall, so cancelRequest reaches only the latest one.
 */
package app.api.request

import android.graphics.Bitmap
import android.util.Log
import co.sybera.app.App
import co.sybera.app.api.APIService
import app.ble.LockInfo
import app.api.AccountResponse
import app.api.AckResponse
import app.api.AvatarResponse
import app.api.BaseResponse
import app.api.CardListResponse
import app.api.ConfirmResponse
import app.api.EmptyResponse
import app.api.FingerprintListResponse
import app.api.HubListResponse
import app.api.HubUserResponse
import app.api.ItemResponse
import app.api.KeyIdResponse
import app.api.KeyListResponse
import app.api.KeyListResponse2
import app.api.LockKeyResponse
import app.api.LockRecordResponse
import app.api.LoginResponse
import app.api.OperationResponse
import app.api.PasscodeListResponse
import app.api.SimpleResponse
import app.api.TokenResponse
import app.net.callback.AccountLockCallback
import app.net.callback.AddSmartcardResponseHandler
import app.net.callback.AppResponseHandler
import app.net.callback.CardListResponseCallback
import app.net.callback.CheckUserNameResponseHandler
import app.net.callback.DeleteSmartcardResponseHandler
import app.net.callback.DoorListResponseHandler
import app.net.callback.FingerprintListResponseHandler
import app.net.callback.HubListResponseHandler
import app.net.callback.HubUserResponseHandler
import app.net.callback.ItemResponseCallback
import app.net.callback.KeyResponseHandler
import app.net.callback.LockKeyResponseHandler
import app.net.callback.LockRecordResponseHandler
import app.net.callback.LockResponseHandler
import app.net.callback.PasscodeListResponseHandler
import app.net.callback.PasscodeResponseHandler
import app.net.callback.PasswordIncorrectResponseHandler
import app.net.callback.PasswordResponseHandler
import app.net.callback.ProfileResponseHandler
import app.net.callback.ShareKeyResponseHandler
import app.net.callback.SocialLoginCallback
import app.net.callback.TokenResponseCallback
import app.net.callback.VerificationCallback
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import app.util.AppUtils
import app.util.PrefsUtils
import id.zelory.compressor.Compressor
import retrofit2.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.TimeZone

/**
 * RESPONSE only limits what setListener accepts; each request method casts listener to its own
 * concrete ResponseCallback type, and the Suppress annotation silences the unchecked warnings from
 * those casts. Generic type arguments are erased at runtime, so each cast only checks that
 * listener is non-null. A listener built for a different response type is not rejected at this
 * point.
 */
@Suppress("UNCHECKED_CAST")
class ApiRequest<RESPONSE : BaseResponse> {
    /**
     * Set through setListener and read once at the start of every request method, so it must be
     * set before any request is made. Casting a null listener to the non-null callback type throws
     * NullPointerException before any call is built.
     */
    @JvmField
    var listener: ResponseCallback<in RESPONSE>? = null
    /**
     * Holds the handler of the most recently started request. Every request method overwrites it,
     * including uploadProfilePicture when the file is missing and no call is sent, and initLock
     * before its device check can throw.
     */
    @JvmField
    var callback: ForceLogoutCallback<*>? = null

    /**
     * The Retrofit Call of the latest request that was actually enqueued, and the only one
     * cancelRequest can reach. It is never cleared, so after a request finishes it still points at
     * that finished call until the next request replaces it.
     */
    @JvmField
    var currentCall: Call<*>? = null

    /**
     * Posts a new fingerprint for lockId with its label, validity window and date, all forwarded
     * unchanged. The token is read from prefs at call time, twice, and sent in the first and
     * fourth argument positions. Most token-bearing methods below follow this layout, so a token
     * saved after login is picked up by the next request.
     */
    fun addFingerprint2(
        lockId: String,
        fingerprintNumber: String,
        label: String,
        startDate: String,
        endDate: String,
        date: String
    ) {
        // The same handler type serves add, edit and delete fingerprint, so all three deliver
        // SimpleResponse to the listener.
        val callback = LockResponseHandler(listener as ResponseCallback<SimpleResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .addFingerprint(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        fingerprintNumber,
                        label,
                        startDate,
                        endDate,
                        date
                )

        // currentCall is assigned before enqueue, so cancelRequest can reach this call from the
        // moment it is queued.
        currentCall = call
        // enqueue returns at once. Retrofit runs the request off the calling thread and later
        // reports success or failure to the handler, which was built around the listener.
        call.enqueue(callback)
    }

    /**
     * Registers a hub device for deviceId with the given username and password and the social ids
     * and access token. Only the client id and secret are sent, with no stored session token. The
     * result is a HubUserResponse through the same handler type that deleteHub2 uses.
     */
    fun addHub(
        deviceId: String,
        username: String,
        password: String,
        g_id: String,
        fb_id: String,
        access_token: String
    ) {
        val callback = HubUserResponseHandler(listener as ResponseCallback<HubUserResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .addHubs(
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        deviceId,
                        username,
                        password,
                        g_id,
                        fb_id,
                        access_token
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Adds a card to lockId. Its handler type is shared with editIdentityCard2, so both deliver
     * OperationResponse, while deleteIdentityCard2 uses a different handler and delivers
     * ConfirmResponse.
     */
    fun addIdentityCard2(
        lockId: String,
        cardNumber: String,
        label: String,
        startDate: String,
        endDate: String,
        date: String
    ) {
        val callback = AddSmartcardResponseHandler(listener as ResponseCallback<OperationResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .addIdentityCard(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        cardNumber,
                        label,
                        startDate,
                        endDate,
                        date
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends changeAdmin for lockId. The listener is cast to ResponseCallback<BaseResponse>, and
     * PasswordResponseHandler wraps it instead of the general AppResponseHandler that most
     * BaseResponse methods here use.
     */
    fun changeAdminCode2(lockId: String, changeAdmin: String) {
        val callback = PasswordResponseHandler(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .changeAdminCode(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        changeAdmin
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * The server call receives newPass before oldPass, the reverse of this method's parameter
     * order. Callers pass (old, new) here, and the swap happens in the argument list.
     */
    fun changePassword2(oldPass: String, newPass: String) {
        val callback = AppResponseHandler(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .changePassword(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        newPass,
                        oldPass
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends username with only the client id and secret, with no session token. The
     * AccountResponse comes back through CheckUserNameResponseHandler.
     */
    fun checkUserName2(username: String) {
        val callback = CheckUserNameResponseHandler(listener as ResponseCallback<AccountResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .checkUserName(
                        username,
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret()
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Stores a passcode for lockId. remark is the only nullable parameter and is forwarded as
     * given, null included. endDate is never substituted.
     */
    fun addPassCode2(
        lockId: String,
        newKeyboardPwd: String,
        startDate: String,
        endDate: String,
        remark: String?
    ) {
        val callback = PasscodeResponseHandler(listener as ResponseCallback<AckResponse>)
        this.callback = callback

        // A startDate of exactly "0" is replaced by the current time in milliseconds from
        // AppUtils. Any other value, such as a caller-supplied millisecond string, is sent
        // unchanged.
        val s = if (startDate == "0") AppUtils.currentTimeMillis().toString() else startDate
        // The fixed "1" and a fresh current-time string follow endDate. The time is read again
        // here, so when s was substituted the two times can differ by a few milliseconds.
        val call = APIService.apiInterface
                .addPassCode(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        newKeyboardPwd,
                        s,
                        endDate,
                        "1",
                        AppUtils.currentTimeMillis().toString(),
                        remark
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Removes fpId from lockId, forwarding deleteType and date unchanged. The result comes back as
     * SimpleResponse through the handler shared with addFingerprint2 and editFingerprint2.
     */
    fun deleteFingerprint2(lockId: String, fpId: String, deleteType: String, date: String) {
        val callback = LockResponseHandler(listener as ResponseCallback<SimpleResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .deleteFingerprint(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        fpId,
                        deleteType,
                        date
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Identifies the guest only by keyId; no lock id is sent. The result is a plain BaseResponse.
     */
    fun deleteGuest2(keyId: String) {
        val callback = AppResponseHandler(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .deleteGuest(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        keyId
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Deletes hubId and shares HubUserResponseHandler with addHub, so a listener for either gets a
     * HubUserResponse.
     */
    fun deleteHub2(hubId: String) {
        val callback = HubUserResponseHandler(listener as ResponseCallback<HubUserResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .deleteHub(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        hubId
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Removes cardId from lockId, forwarding deleteType and date unchanged. The ConfirmResponse
     * arrives through DeleteSmartcardResponseHandler.
     */
    fun deleteIdentityCard2(lockId: String, cardId: String, deleteType: String, date: String) {
        val callback = DeleteSmartcardResponseHandler(listener as ResponseCallback<ConfirmResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .deleteIdentityCard(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        cardId,
                        deleteType,
                        date
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Takes a whole item as listed by getPassCodeList2 and sends its lockId and keyboardPwdId
     * converted with toString, followed by the fixed "1".
     */
    fun deletePasscode2(passCodeData: PasscodeListResponse.PasscodeItem) {
        val callback = AppResponseHandler(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .deletePasscode(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        passCodeData.lockId.toString(),
                        passCodeData.keyboardPwdId.toString(),
                        "1"
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Same handler and credentials as addFingerprint2, but it targets an existing fpId and sends
     * no separate date value after endDate.
     */
    fun editFingerprint2(
        lockId: String,
        fpId: String,
        label: String,
        startDate: String,
        endDate: String
    ) {
        val callback = LockResponseHandler(listener as ResponseCallback<SimpleResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .editFingerprint(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        fpId,
                        label,
                        startDate,
                        endDate
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Updates the label and validity window of cardId on lockId. It shares the handler type with
     * addIdentityCard2, so both deliver OperationResponse.
     */
    fun editIdentityCard2(
        lockId: String,
        cardId: String,
        label: String,
        startDate: String,
        endDate: String
    ) {
        val callback = AddSmartcardResponseHandler(listener as ResponseCallback<OperationResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .editIdentityCard(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        cardId,
                        label,
                        startDate,
                        endDate
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends userName and a new validity window for keyId on lockId. The KeyIdResponse comes
     * through ShareKeyResponseHandler, the same handler inviteGuest2 uses.
     */
    fun editEKey2(
        lockId: String,
        keyId: String,
        userName: String,
        startDate: String,
        endDate: String
    ) {
        val callback = ShareKeyResponseHandler(listener as ResponseCallback<KeyIdResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .editEKey(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        keyId,
                        userName,
                        startDate,
                        endDate
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends the name, city and address for lockID exactly as given. The plain BaseResponse result
     * goes through AppResponseHandler.
     */
    fun editLock2(
        lockID: String,
        lockName: String,
        lockCity: String,
        lockAddress: String
    ) {
        val callback = AppResponseHandler(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .editLock(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockID,
                        lockName,
                        lockCity,
                        lockAddress
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends the profile fields, avatar included, as strings. uploadProfilePicture is the method
     * that sends an image file. Both methods deliver AvatarResponse through
     * ProfileResponseHandler, so one listener type fits both.
     */
    fun editProfile(name: String, phone: String, email: String, gender: String, avatar: String) {
        val callback = ProfileResponseHandler(listener as ResponseCallback<AvatarResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .editProfileData(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        name,
                        phone,
                        email,
                        gender,
                        avatar
                )

        currentCall = call

        call.enqueue(callback)
    }

    /**
     * Only username and the client id and secret are sent, with no session token.
     */
    fun forgotPassword2(username: String) {
        val callback = AppResponseHandler(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .forgotPassword(
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        username
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * The only argument beyond the credentials is the fixed "0". The result is a KeyListResponse2
     * through DoorListResponseHandler, the same pair getKeys2 uses.
     */
    fun getDoorList2() {
        val callback = DoorListResponseHandler(listener as ResponseCallback<KeyListResponse2>)
        this.callback = callback

        val call = APIService.apiInterface
                .getDoorList(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        "0"
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Paged listing for lockId. pageNo and pageSize are turned into strings here, whereas
     * listFingerprints and listIdentityCards pass the Ints directly. No range check is made, so
     * zero or negative values are sent as given.
     */
    fun getGuestList2(lockId: String, pageNo: Int, pageSize: Int) {
        val callback = KeyResponseHandler(listener as ResponseCallback<KeyListResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .getGuestList(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        pageNo.toString(),
                        pageSize.toString()
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends hubId and deviceId with only the client id and secret, no user token. It uses the same
     * handler and response type as getDoorList2, so one listener type serves both.
     */
    fun getKeys2(hubId: String, deviceId: String) {
        val callback = DoorListResponseHandler(listener as ResponseCallback<KeyListResponse2>)
        this.callback = callback

        val call = APIService.apiInterface
                .getKeys(
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        hubId,
                        deviceId
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Requests a passcode for lockId with the label labelPasscode. The type string and the dates
     * actually sent are picked from endDate below, and the AckResponse comes through the handler
     * that addPassCode2 also uses.
     */
    fun getPassCode2(lockId: String, startDate: String, endDate: String, labelPasscode: String) {
        val callback = PasscodeResponseHandler(listener as ResponseCallback<AckResponse>)
        this.callback = callback

        var type = "2"
        var start: String? = null
        var end: String? = null

        // endDate "0" keeps type "2" with start and end left null. Any other endDate switches to
        // type "3" and takes both given dates. startDate is ignored in the "0" case.
        if (endDate != "0") {
            type = "3"
            start = startDate
            end = endDate
        }

        // Trace: endDate "0" gives type "2", s set to the current time and end null. An endDate
        // other than "0" gives type "3", s = startDate and end = endDate. So the start slot is
        // always filled, but the end slot is null for type "2".
        val s = if (type == "2") AppUtils.currentTimeMillis().toString() else start

        // The fixed "4" precedes type, and labelPasscode goes last after a fresh current-time
        // string.
        val call = APIService.apiInterface
                .getPassCode(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        "4",
                        type,
                        s,
                        end,
                        AppUtils.currentTimeMillis().toString(),
                        labelPasscode
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Paged list of passcodes for lockId. Its items are the PasscodeItem values that
     * deletePasscode2 takes.
     */
    fun getPassCodeList2(lockId: String, pageNo: Int, pageSize: Int) {
        val callback = PasscodeListResponseHandler(listener as ResponseCallback<PasscodeListResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .getPassCodeList(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        pageNo.toString(),
                        pageSize.toString()
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Paged record log for lockId. The two fixed "0" values sit between lockId and the page
     * arguments and are always sent.
     */
    fun getRecordLogList2(lockId: String, pageNo: Int, pageSize: Int) {
        val callback = LockRecordResponseHandler(listener as ResponseCallback<LockRecordResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .getRecordLogList(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        "0",
                        "0",
                        pageNo.toString(),
                        pageSize.toString()
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Authenticates with the hub_id and hub_token prefs instead of the user token, both read at
     * call time. The whole payload is written through AppUtils.writeLog at Log.ERROR with tag
     * "REQUEST" before the call is built.
     */
    fun hubCallback2(payload: String) {
        val callback = AppResponseHandler(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        AppUtils.writeLog(Log.ERROR, "REQUEST", payload)

        val call = APIService.apiInterface
                .hubCallback(
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "hub_id"),
                        PrefsUtils.getStringPref(App.appContext, "hub_token"),
                        payload
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends the guest's email, phone, name and validity window for lockId. A fixed argument sits
     * between endDate and avatar. The KeyIdResponse arrives through the handler shared with
     * editEKey2.
     */
    fun inviteGuest2(
        lockId: String,
        email: String,
        phone: String,
        name: String,
        startDate: String,
        endDate: String,
        avatar: String
    ) {
        val callback = ShareKeyResponseHandler(listener as ResponseCallback<KeyIdResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .inviteGuest(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        email,
                        phone,
                        name,
                        startDate,
                        endDate,
                        "",
                        avatar
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * pageNo and pageSize are passed as Ints, with the current time as the last argument. The
     * result goes through FingerprintListResponseHandler.
     */
    fun listFingerprints(lockId: String, pageNo: Int, pageSize: Int) {
        val callback = FingerprintListResponseHandler(listener as ResponseCallback<FingerprintListResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .listFingerprint(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        pageNo,
                        pageSize,
                        AppUtils.currentTimeMillis().toString()
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Takes no parameters; only the token and the client id and secret are sent, and a
     * HubListResponse comes back.
     */
    fun listHubs() {
        val callback = HubListResponseHandler(listener as ResponseCallback<HubListResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .listHub(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token")
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Same argument shape as listFingerprints, Int paging plus a current-time string. The
     * CardListResponse goes through CardListResponseCallback.
     */
    fun listIdentityCards(lockId: String, pageNo: Int, pageSize: Int) {
        val callback = CardListResponseCallback(listener as ResponseCallback<CardListResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .listIdentityCard(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        pageNo,
                        pageSize,
                        AppUtils.currentTimeMillis().toString()
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends the social id and token with the client id and secret, with no stored token. The
     * LoginResponse comes through SocialLoginCallback, the handler signInGoogle2 also uses.
     */
    fun signInFacebook2(fbID: String, fbToken: String) {
        val callback = SocialLoginCallback(listener as ResponseCallback<LoginResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .signInFacebook(
                        fbID,
                        fbToken,
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret()
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends username and pass with the client id and secret. Unlike the social sign-ins, the
     * LoginResponse comes through PasswordIncorrectResponseHandler.
     */
    fun signInRegular2(username: String, pass: String) {
        val callback = PasswordIncorrectResponseHandler(listener as ResponseCallback<LoginResponse>)
        this.callback = callback

        val call = APIService.apiInterface
            .signInRegular(
                username,
                pass,
                AppUtils.getClientId(),
                AppUtils.getClientSecret()
            )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Same layout and handler as signInFacebook2, against signInGoogle instead.
     */
    fun signInGoogle2(googleId: String, googleToken: String) {
        val callback = SocialLoginCallback(listener as ResponseCallback<LoginResponse>)
        // also only assigns the handler to the field, with the same effect as the plain assignment
        // in the other methods.
        callback.also { this.callback = it }

        val call = APIService.apiInterface
                .signInGoogle(
                        googleId,
                        googleToken,
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret()
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends a local image as multipart form data, with the client id and secret as form fields and
     * no user token. When no file exists at filePath, no network request is made.
     */
    fun uploadProfilePicture(filePath: String) {
        val callback = ProfileResponseHandler(listener as ResponseCallback<AvatarResponse>)
        this.callback = callback

        var file = File(filePath)
        if (file.exists()) {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

            // Size in whole kilobytes by integer division, with the Long passed through its text
            // form to get an Int. For example, a 501,760-byte file gives 490 and a 500,000-byte
            // file gives 488.
            var originalFileSize = (file.length() / 1024).toString().toInt()
            AppUtils.logMessage(Log.ERROR, "origin size : $originalFileSize")
            // Images above the size limit are shrunk to 300x300 WEBP at quality 75 before upload
            if (originalFileSize > 489) {
                val compressor = Compressor(App.appContext)
                compressor.setMaxWidth(300)
                compressor.setMaxHeight(300)
                compressor.setQuality(75)
                compressor.setCompressFormat(Bitmap.CompressFormat.WEBP)
                // From here on, file is whatever compressor.compressToFile returns, so the size
                // log, the part name and the uploaded bytes all come from that result, not from
                // the original path.
                file = compressor.compressToFile(file)
            }
            // Recomputed after any compression, so fileSize is the size actually uploaded.
            // originalFileSize still decides the media type below.
            var fileSize = (file.length() / 1024).toString().toInt()
            AppUtils.logMessage(Log.ERROR, "file size : $fileSize")
            // The client id and secret travel as ordinary fields inside the same multipart body,
            // because postPicture receives nothing but that body.
            builder.addFormDataPart("client_id", AppUtils.getClientId())
            builder.addFormDataPart("client_secret", AppUtils.getClientSecret())
            // The media type follows originalFileSize, not fileSize. Trace: 490 KB was compressed
            // and is labelled image/webp, matching the WEBP output. 488 KB is sent from the
            // original path labelled image/jpeg.
            builder.addFormDataPart(
                "avatar",
                file.name,
                file.asRequestBody((if (originalFileSize > 489) "image/webp" else "image/jpeg").toMediaTypeOrNull())
            )

            // Only this branch sets currentCall. The missing-file branch leaves it pointing at
            // whatever call was stored before.
            val call = APIService.apiInterface.postPicture(builder.build())

            currentCall = call
            call.enqueue(callback)
        } else {
            // With no file, the listener gets onSuccess at once, on the calling thread, with an
            // AvatarResponse whose avatar is empty. The caller sees a success without a server
            // round trip.
            val avatarResponse = AvatarResponse()
            avatarResponse.setAvatar("")
            (listener as ResponseCallback<AvatarResponse>).onSuccess(avatarResponse)
        }
    }

    /**
     * Sends the social credentials plus profile data, with phone passed to two consecutive
     * parameters and monthlyOffers kept a Boolean. The client id and secret come last. The
     * TokenResponse goes through the handler shared with registerGoogle and registerRegular2.
     */
    fun registerFacebook2(
        fbId: String,
        fbToken: String,
        name: String,
        phone: String,
        email: String,
        gender: String,
        monthlyOffers: Boolean
    ) {
        val callback = TokenResponseCallback(listener as ResponseCallback<TokenResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .registerFacebook(
                        fbId,
                        fbToken,
                        name,
                        phone,
                        phone,
                        email,
                        gender,
                        monthlyOffers,
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret()
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Same argument layout and handler as registerFacebook2, against registerGAccount.
     */
    fun registerGoogle(
        googleId: String,
        googleToken: String,
        name: String,
        phone: String,
        email: String,
        gender: String,
        monthlyOffers: Boolean
    ) {
        val callback = TokenResponseCallback(listener as ResponseCallback<TokenResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .registerGAccount(
                        googleId,
                        googleToken,
                        name,
                        phone,
                        phone,
                        email,
                        gender,
                        monthlyOffers,
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret()
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends the lock data held in adminData, including the device name and address, keys, version
     * and hardware fields, together with alias. The result is a LockKeyResponse.
     */
    fun initLock(adminData: LockInfo, alias: String) {
        // adminData.device must be non-null. The !! below throws NullPointerException while the
        // arguments are evaluated: after callback has been replaced, but before any call exists or
        // currentCall changes.
        val device = adminData.device
        val callback = LockKeyResponseHandler(listener as ResponseCallback<LockKeyResponse>)

        this.callback = callback
        // Numeric fields are sent as text through toString. The time zone value is the device's
        // current offset from UTC in milliseconds, daylight saving included, e.g. "3600000" one
        // hour ahead and "-18000000" five hours behind. The fixed "0" follows unlockKey.
        val call = APIService.apiInterface.initLocks(
                PrefsUtils.getStringPref(App.appContext, "token"),
                AppUtils.getClientId(),
                AppUtils.getClientSecret(),
                PrefsUtils.getStringPref(App.appContext, "token"),
                device!!.name,
                alias,
                device.address,
                adminData.unlockKey,
                "0",
                adminData.aesKeyStr,
                adminData.lockVersion,
                AppUtils.currentTimeMillis().toString(),
                adminData.adminPs,
                adminData.adminKeyboardPwd,
                adminData.deletePwd,
                adminData.pwdInfo,
                adminData.timestamp.toString(),
                adminData.specialValue.toString(),
                device.batteryCapacity.toString(),
                TimeZone.getDefault().getOffset(System.currentTimeMillis()).toString(),
                adminData.modelNumber,
                adminData.hardwareRevision,
                adminData.firmwareRevision
        )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * The client id and secret come first here, unlike the social registrations where they come
     * last. phone is sent once, and monthlyOffers stays a Boolean.
     */
    fun registerRegular2(
        userName: String,
        name: String,
        phone: String,
        email: String,
        gender: String,
        password: String,
        monthlyOffers: Boolean
    ) {
        val callback = TokenResponseCallback(listener as ResponseCallback<TokenResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .registerRegular(
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        userName,
                        name,
                        phone,
                        email,
                        gender,
                        password,
                        monthlyOffers
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * name may be null and is forwarded as given. Only phone and the client id and secret go with
     * it, and the ItemResponse comes through ItemResponseCallback.
     */
    fun sendOtp(phone: String, name: String?) {
        val callback = ItemResponseCallback(listener as ResponseCallback<ItemResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .sendingOTP(phone, name, AppUtils.getClientId(),
                        AppUtils.getClientSecret())

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends only lockId beyond the token and credentials. The result is a plain BaseResponse.
     */
    fun resetEKey2(lockId: String) {
        val callback = AppResponseHandler(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .resetEKey(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * pwdInfo is forwarded unchanged. It shares its name with the LockInfo field that initLock
     * sends.
     */
    fun resetAllPasscodes(lockId: String, pwdInfo: String) {
        val callback = AppResponseHandler(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .resetAllPasscode(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        pwdInfo
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Sends the stored token once, not twice, followed by the client id and secret and the hub and
     * device ids. The EmptyResponse arrives through AccountLockCallback.
     */
    fun updateDeviceId(hubId: String, oldDeviceId: String, deviceId: String) {
        val callback = AccountLockCallback(listener as ResponseCallback<EmptyResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .updateDeviceId(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        hubId,
                        oldDeviceId,
                        deviceId
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Hub-authenticated upload using the hub_id and hub_token prefs. uploadRecordLogList2 posts
     * the same lockId and records pair with the user token. Both log records at ERROR first.
     */
    fun uploadRecordLog(lockId: String, records: String) {
        val callback = AppResponseHandler(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        AppUtils.writeLog(Log.ERROR, "REQUEST", records)

        val call = APIService.apiInterface
                .hubUploadRecordLog(
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "hub_id"),
                        PrefsUtils.getStringPref(App.appContext, "hub_token"),
                        lockId,
                        records
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Posts records for lockId with the user token. Same log-then-send order as uploadRecordLog.
     */
    fun uploadRecordLogList2(lockId: String, records: String) {
        val callback = AppResponseHandler(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        AppUtils.writeLog(Log.ERROR, "REQUEST", records)

        val call = APIService.apiInterface
                .uploadRecordLogList(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        lockId,
                        records
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * The arguments are reordered: otp goes before id in the server call, the reverse of this
     * method's parameter order. The result is a BaseResponse through VerificationCallback.
     */
    fun verifyOtp(phone: String, id: String, otp: String) {
        val callback = VerificationCallback(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        val call = APIService.apiInterface
                .verifyOTP(
                        phone,
                        otp,
                        id,
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret()
                )

        currentCall = call
        call.enqueue(callback)
    }

    /**
     * Returns this for chaining, e.g. ApiRequest<LoginResponse>().setListener(l).signInRegular2(u,
     * p). The in variance lets a listener typed for a supertype of RESPONSE, such as
     * ResponseCallback<BaseResponse>, be given.
     */
    fun setListener(listener: ResponseCallback<in RESPONSE>): ApiRequest<RESPONSE> {
        this.listener = listener
        return this
    }

    /**
     * Acts only on the call in currentCall, the latest one enqueued, and does nothing before any
     * request. Retrofit reports a cancelled in-flight call to its callback as a failure, so the
     * handler, not this method, tells the listener.
     */
    fun cancelRequest() {
        if (currentCall != null) {
            currentCall!!.cancel()
        }
    }

    /**
     * Senders
     */
    fun sendHubCommand(command: String, lockId: String, data: String) {
        // Posts command and data for lockId with the user token, after logging data at Log.ERROR
        // under "REQUEST". It follows the same log-then-send order as hubCallback2, but uses the
        // user token instead of hub credentials.
        val callback = AppResponseHandler(listener as ResponseCallback<BaseResponse>)
        this.callback = callback

        AppUtils.writeLog(Log.ERROR, "REQUEST", data)

        val call = APIService.apiInterface
                .hubSend(
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        AppUtils.getClientId(),
                        AppUtils.getClientSecret(),
                        PrefsUtils.getStringPref(App.appContext, "token"),
                        command,
                        lockId,
                        data
                )

        currentCall = call
        call.enqueue(callback)
    }
}
