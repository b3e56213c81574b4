/*
 * Builds one Retrofit proxy for the app's own backend on first use and hands that same proxy to
 * every caller through apiInterface. APIInterface declares each endpoint as a POST. Retrofit turns
 * the annotated arguments into a request, and Gson turns the JSON reply into the declared response
 * type. A request goes in three steps: the caller reads apiInterface, calls a method to get a
 * Call, then runs execute() or enqueue(). Nothing goes over the network before that last step, and
 * a Call can be run only once. The cached proxy in api is the only state shared between callers.
 */
package co.sybera.app.api

import co.sybera.app.App
import app.network.OkHttpClientFactory
import app.api.AckResponse
import app.api.AvatarResponse
import app.api.AccountResponse
import app.api.BaseResponse
import app.api.CardListResponse
import app.api.ConfirmResponse
import app.api.FingerprintListResponse
import app.api.HubListResponse
import app.api.HubUserResponse
import app.api.KeyIdResponse
import app.api.KeyListResponse
import app.api.KeyListResponse2
import app.api.LockKeyResponse
import app.api.LockRecordResponse
import app.api.LoginResponse
import app.api.OperationResponse
import app.api.PasscodeListResponse
import app.api.SimpleResponse
import app.api.ItemResponse
import app.api.TokenResponse
import app.api.EmptyResponse
import app.util.AppUtils
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * As a Kotlin object, APIService has a single instance for the whole process, so every caller that
 * reads apiInterface shares one proxy and one OkHttp client.
 */
object APIService {

    /**
     * Stays null until apiInterface is first read. After that it always holds the proxy built
     * there.
     */
    private var api: APIInterface? = null

    /**
     * The base URL and the OkHttp client are read only while the proxy is built. Later changes to
     * AppUtils.getApiBaseUrl() have no effect once api is set. If App.getAppContext() is
     * still null on that first call, the !! throws a NullPointerException and nothing is cached.
     */
    val apiInterface: APIInterface get() {
        if (api == null)
            // Retrofit.Builder throws IllegalArgumentException when the base URL's path does not
            // end in '/'. That throw happens before the assignment, so api stays null and every
            // later read retries and throws again. Relative paths below, such as api/hubs/list,
            // are appended after that final '/'.
            api = Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClientFactory().createClient(App.getAppContext()!!))
                .build()
                .create(APIInterface::class.java)
        // api is a mutable property, so Kotlin cannot smart-cast it to non-null after the check
        // above; the !! supplies the non-null type, and at this point api has already been
        // assigned.
        return api!!
    }

    interface APIInterface {

        /**
         * The access token is sent twice, from two separate arguments: once in the X-Access-Token
         * header and once as the accessToken field. This header-and-field pair recurs in most
         * methods below, so a caller must fill both.
         */
        @FormUrlEncoded
        @POST("api/hubs/list")
        fun listHub(@Header("X-Access-Token") header: String,
                    @Field("client_id") client_id: String,
                    @Field("client_secret") client_secret: String,
                    @Field("accessToken") accessToken: String) : Call<HubListResponse>

        /**
         * No X-Access-Token header is sent. The account is given in the body by username and
         * password and by the g_id, fb_id and access_token fields. All of these are non-null, so
         * every one of them is always sent.
         */
        @FormUrlEncoded
        @POST("api/hubs/add")
        fun addHubs(@Field("client_id") client_id: String,
                    @Field("client_secret") client_secret: String,
                    @Field("deviceId") deviceId: String,
                    @Field("username") username: String,
                    @Field("password") password: String,
                    @Field("g_id") g_id: String,
                    @Field("fb_id") fb_id: String,
                    @Field("access_token") access_token: String
        ) : Call<HubUserResponse>

        /**
         * Replies with HubUserResponse, the same type addHubs returns, so both replies are parsed
         * into one model.
         */
        @FormUrlEncoded
        @POST("api/hubs/delete")
        fun deleteHub(@Header("X-Access-Token") header: String,
                      @Field("client_id") client_id: String,
                      @Field("client_secret") client_secret: String,
                      @Field("accessToken") accessToken: String,
                      @Field("hubId") hubId: String) : Call<HubUserResponse>

        /**
         * Carries no access token, only the client credentials plus hubId and deviceId. Its reply
         * type, KeyListResponse2, is also the one getDoorList returns.
         */
        @FormUrlEncoded
        @POST("api/hubs/getKeys")
        fun getKeys(@Field("client_id") client_id: String,
                    @Field("client_secret") client_secret: String,
                    @Field("hubId") hubId: String,
                    @Field("deviceId") deviceId: String) : Call<KeyListResponse2>

        /**
         * command, lockId and data go out as plain form values. Retrofit percent-encodes each one,
         * so a data string holding JSON or symbols needs no escaping by the caller.
         */
        @FormUrlEncoded
        @POST("api/hubs/send")
        fun hubSend(@Header("X-Access-Token") header: String,
                    @Field("client_id") client_id: String,
                    @Field("client_secret") client_secret: String,
                    @Field("accessToken") accessToken: String,
                    @Field("command") command: String,
                    @Field("lockId") lockId: String,
                    @Field("data") data: String) : Call<BaseResponse>

        /**
         * Like getKeys, the only credentials sent are the client credentials and the
         * hubId/deviceId pair; payload goes out as one form-encoded string.
         */
        @FormUrlEncoded
        @POST("api/hubs/callback")
        fun hubCallback(@Field("client_id") client_id: String,
                        @Field("client_secret") client_secret: String,
                        @Field("hubId") hubId: String,
                        @Field("deviceId") deviceId: String,
                        @Field("payload") payload: String) : Call<BaseResponse>

        /**
         * Uses the same hub identity fields as hubCallback. records is one string that Retrofit
         * URL-encodes whole, so the caller serializes the records before calling.
         * uploadRecordLogList, by contrast, sends a lock's records under a user token.
         */
        @FormUrlEncoded
        @POST("api/hubs/uploadHistory")
        fun hubUploadRecordLog(@Field("client_id") client_id: String,
                               @Field("client_secret") client_secret: String,
                               @Field("hubId") hubId: String,
                               @Field("deviceId") deviceId: String,
                               @Field("lockId") lockId: String,
                               @Field("records") records: String) : Call<BaseResponse>

        /**
         * The only method here that sends the X-Access-Token header without an accessToken field.
         * It is also the only one that replies with EmptyResponse. Both oldDeviceId and deviceId
         * are required.
         */
        @FormUrlEncoded
        @POST("api/hubs/updateDeviceId")
        fun updateDeviceId(@Header("X-Access-Token") header: String,
                           @Field("client_id") client_id: String,
                           @Field("client_secret") client_secret: String,
                           @Field("hubId") hubId: String,
                           @Field("oldDeviceId") oldDeviceId: String,
                           @Field("deviceId") deviceId: String) : Call<EmptyResponse>

        /**
         * subscribe_news is Boolean?. Retrofit sends its toString() text, true or false, and
         * leaves the field out of the body entirely when it is null.
         */
        @FormUrlEncoded
        @POST("api/users/register_local")
        fun registerRegular(@Field("client_id") client_id: String,
                            @Field("client_secret") client_secret: String,
                            @Field("username") username: String,
                            @Field("name") name: String,
                            @Field("phone") phone: String,
                            @Field("email") email: String,
                            @Field("gender") gender: String,
                            @Field("password") password: String,
                            @Field("subscribe_news") subscribe_news: Boolean?) : Call<TokenResponse>

        @FormUrlEncoded
        @POST("api/smsverifications/requestToken")
        fun sendingOTP(@Field("phoneNumber") phoneNumber: String,
                       @Field("emailAddress") emailAddress: String?,
                       @Field("client_id") client_id: String,
                       @Field("client_secret") client_secret: String) : Call<ItemResponse>

        /**
         * phoneNumber, token and id are all non-null, so all three are always sent. The reply is
         * parsed only as BaseResponse.
         */
        @FormUrlEncoded
        @POST("api/smsverifications/verifyToken")
        fun verifyOTP(@Field("phoneNumber") phoneNumber: String,
                      @Field("token") token: String,
                      @Field("id") id: String,
                      @Field("client_id") client_id: String,
                      @Field("client_secret") client_secret: String) : Call<BaseResponse>

        /**
         * Has the same profile fields as registerRegular, with fb_id and fb_token in place of
         * password. Here client_id and client_secret come last in the argument list, so the
         * positional order differs from registerRegular's.
         */
        @FormUrlEncoded
        @POST("api/users/register_facebook")
        fun registerFacebook(@Field("fb_id") fb_id: String,
                             @Field("fb_token") fb_token: String,
                             @Field("name") name: String,
                             @Field("username") username: String,
                             @Field("phone") phone: String,
                             @Field("email") email: String,
                             @Field("gender") gender: String,
                             @Field("subscribe_news") subscribe_news: Boolean?,
                             @Field("client_id") client_id: String,
                             @Field("client_secret") client_secret: String) : Call<TokenResponse>

        @FormUrlEncoded
        @POST("api/users/signin_facebook")
        fun signInFacebook(@Field("fb_id") fb_id: String,
                           @Field("access_token") access_token: String,
                           @Field("client_id") client_id: String,
                           @Field("client_secret") client_secret: String) : Call<LoginResponse>

        /**
         * Mirrors registerFacebook field for field, with g_id and g_token replacing fb_id and
         * fb_token; both reply with TokenResponse.
         */
        @FormUrlEncoded
        @POST("api/users/register_google")
        fun registerGAccount(@Field("g_id") g_id: String,
                             @Field("g_token") g_token: String,
                             @Field("name") name: String,
                             @Field("username") username: String,
                             @Field("phone") phone: String,
                             @Field("email") email: String,
                             @Field("gender") gender: String,
                             @Field("subscribe_news") subscribe_news: Boolean?,
                             @Field("client_id") client_id: String,
                             @Field("client_secret") client_secret: String) : Call<TokenResponse>

        /**
         * Same shape as signInFacebook, with g_id in place of fb_id. Both return LoginResponse, as
         * signInRegular does.
         */
        @FormUrlEncoded
        @POST("api/users/signin_google")
        fun signInGoogle(@Field("g_id") g_id: String,
                         @Field("access_token") access_token: String,
                         @Field("client_id") client_id: String,
                         @Field("client_secret") client_secret: String) : Call<LoginResponse>

        /**
         * Sends no token, only the username and the client credentials; the reply is parsed as
         * AccountResponse.
         */
        @FormUrlEncoded
        @POST("api/users/check_username")
        fun checkUserName(@Field("username") username: String,
                          @Field("client_id") client_id: String,
                          @Field("client_secret") client_secret: String) : Call<AccountResponse>

        /**
         * username and password travel as form fields in the POST body, not in the URL. The
         * LoginResponse type is shared with the two social sign-ins.
         */
        @FormUrlEncoded
        @POST("api/users/signin_local")
        fun signInRegular(@Field("username") username: String,
                          @Field("password") password: String,
                          @Field("client_id") client_id: String,
                          @Field("client_secret") client_secret: String) : Call<LoginResponse>

        /**
         * The account is given only by userId, alongside the client credentials; no token is sent.
         */
        @FormUrlEncoded
        @POST("api/users/forgotPassword")
        fun forgotPassword(@Field("client_id") client_id: String,
                           @Field("client_secret") client_secret: String,
                           @Field("userId") userId: String) : Call<BaseResponse>

        /**
         * All five profile fields are non-null, so every call sends name, phone, email, gender and
         * avatar together. Here avatar is a plain string field, separate from the multipart upload
         * in postPicture.
         */
        @FormUrlEncoded
        @POST("api/users/editProfile")
        fun editProfileData(@Header("X-Access-Token") header: String,
                            @Field("client_id") client_id: String,
                            @Field("client_secret") client_secret: String,
                            @Field("accessToken") accessToken: String,
                            @Field("name") name: String,
                            @Field("phone") phone: String,
                            @Field("email") email: String,
                            @Field("gender") gender: String,
                            @Field("avatar") avatar: String) : Call<AvatarResponse>

        /**
         * Sends the new password and currentPassword side by side, along with the token in both
         * the header and the field.
         */
        @FormUrlEncoded
        @POST("api/users/changepassword")
        fun changePassword(@Header("X-Access-Token") header: String,
                           @Field("client_id") client_id: String,
                           @Field("client_secret") client_secret: String,
                           @Field("accessToken") accessToken: String,
                           @Field("password") password: String,
                           @Field("currentPassword") currentPassword: String) : Call<BaseResponse>

        @POST("api/containers/uploadAvatar")
        fun postPicture(@Body requestBody: MultipartBody) : Call<AvatarResponse>

        /**
         * Nullable fields such as lockKey, aesKeyStr, adminPwd and firmwareRevision are dropped
         * from the body when null. Non-null ones, such as lockFlagPos, timestamp and
         * electricQuantity, are always sent. Numeric values travel as strings, so the caller
         * formats them before the call.
         */
        @FormUrlEncoded
        @POST("api/locks/init")
        fun initLocks(@Header("X-Access-Token") header: String,
                      @Field("client_id") client_id: String,
                      @Field("client_secret") client_secret: String,
                      @Field("accessToken") accessToken: String,
                      @Field("lockName") lockName: String,
                      @Field("lockAlias") lockAlias: String,
                      @Field("lockMac") lockMac: String,
                      @Field("lockKey") lockKey: String?,
                      @Field("lockFlagPos") lockFlagPos: String,
                      @Field("aesKeyStr") aesKeyStr: String?,
                      @Field("lockVersion") lockVersion: String?,
                      @Field("date") date: String,
                      @Field("adminPwd") adminPwd: String?,
                      @Field("noKeyPwd") noKeyPwd: String?,
                      @Field("deletePwd") deletePwd: String?,
                      @Field("pwdInfo") pwdInfo: String?,
                      @Field("timestamp") timestamp: String,
                      @Field("specialValue") specialValue: String,
                      @Field("electricQuantity") electricQuantity: String,
                      @Field("timezoneRawOffset") timezoneRawOffset: String,
                      @Field("modelNum") modelNum: String?,
                      @Field("hardwareRevision") hardwareRevision: String?,
                      @Field("firmwareRevision") firmwareRevision: String?) : Call<LockKeyResponse>

        /**
         * lockAlias, lockCity and lockAddress are all required, so changing only one of them still
         * sends the other two.
         */
        @FormUrlEncoded
        @POST("api/locks/edit")
        fun editLock(@Header("X-Access-Token") header: String,
                     @Field("client_id") client_id: String,
                     @Field("client_secret") client_secret: String,
                     @Field("accessToken") accessToken: String,
                     @Field("lockId") lockId: String,
                     @Field("lockAlias") lockAlias: String,
                     @Field("lockCity") lockCity: String,
                     @Field("lockAddress") lockAddress: String) : Call<BaseResponse>

        /**
         * The new admin code travels in a field named password. It is separate from the account
         * password that changePassword sends.
         */
        @FormUrlEncoded
        @POST("api/locks/editMaster")
        fun changeAdminCode(@Header("X-Access-Token") header: String,
                            @Field("client_id") client_id: String,
                            @Field("client_secret") client_secret: String,
                            @Field("accessToken") accessToken: String,
                            @Field("lockId") lockId: String,
                            @Field("password") password: String) : Call<BaseResponse>


        /**
         * pageNo and pageSize are strings here, unlike the Int? paging of listFingerprint and
         * listIdentityCard; the caller converts the numbers to text.
         */
        @FormUrlEncoded
        @POST("api/locks/listGuest")
        fun getGuestList(@Header("X-Access-Token") header: String,
                         @Field("client_id") client_id: String,
                         @Field("client_secret") client_secret: String,
                         @Field("accessToken") accessToken: String,
                         @Field("lockId") lockId: String,
                         @Field("pageNo") pageNo: String,
                         @Field("pageSize") pageSize: String) : Call<KeyListResponse>


        /**
         * Posts under api/keys rather than api/locks. startDate and endDate are strings in
         * whatever format the caller supplies, and the reply is parsed as KeyIdResponse.
         */
        @FormUrlEncoded
        @POST("api/keys/sendKey")
        fun inviteGuest(@Header("X-Access-Token") header: String,
                        @Field("client_id") client_id: String,
                        @Field("client_secret") client_secret: String,
                        @Field("accessToken") accessToken: String,
                        @Field("lockId") lockId: String,
                        @Field("email") email: String,
                        @Field("phone") phone: String,
                        @Field("name") name: String,
                        @Field("startDate") startDate: String,
                        @Field("endDate") endDate: String,
                        @Field("remarks") remarks: String,
                        @Field("avatar") avatar: String) : Call<KeyIdResponse>

        /**
         * Requires both lockId and keyId, plus username and the date range; the reply is parsed as
         * KeyIdResponse, like inviteGuest's.
         */
        @FormUrlEncoded
        @POST("api/keys/edit")
        fun editEKey(@Header("X-Access-Token") header: String,
                     @Field("client_id") client_id: String,
                     @Field("client_secret") client_secret: String,
                     @Field("accessToken") accessToken: String,
                     @Field("lockId") lockId: String,
                     @Field("keyId") keyId: String,
                     @Field("username") username: String,
                     @Field("startDate") startDate: String,
                     @Field("endDate") endDate: String) : Call<KeyIdResponse>

        /**
         * Takes only lockId besides the token and client credentials; no key identifiers are sent.
         */
        @FormUrlEncoded
        @POST("api/locks/resetEkey")
        fun resetEKey(@Header("X-Access-Token") header: String,
                      @Field("client_id") client_id: String,
                      @Field("client_secret") client_secret: String,
                      @Field("accessToken") accessToken: String,
                      @Field("lockId") lockId: String) : Call<BaseResponse>

        /**
         * lastUpdateDate is sent exactly as given. The reply type, KeyListResponse2, is shared
         * with getKeys.
         */
        @FormUrlEncoded
        @POST("api/keys/listKey")
        fun getDoorList(@Header("X-Access-Token") header: String,
                        @Field("client_id") client_id: String,
                        @Field("client_secret") client_secret: String,
                        @Field("accessToken") accessToken: String,
                        @Field("lastUpdateDate") lastUpdateDate: String) : Call<KeyListResponse2>

        /**
         * The key is named by keyId alone; no lockId field is sent.
         */
        @FormUrlEncoded
        @POST("api/keys/delete")
        fun deleteGuest(@Header("X-Access-Token") header: String,
                        @Field("client_id") client_id: String,
                        @Field("client_secret") client_secret: String,
                        @Field("accessToken") accessToken: String,
                        @Field("keyId") keyId: String) : Call<BaseResponse>

        /**
         * Combines a startDate/endDate range with string paging; all four values are required and
         * are sent as text.
         */
        @FormUrlEncoded
        @POST("api/histories/list")
        fun getRecordLogList(@Header("X-Access-Token") header: String,
                             @Field("client_id") client_id: String,
                             @Field("client_secret") client_secret: String,
                             @Field("accessToken") accessToken: String,
                             @Field("lockId") lockId: String,
                             @Field("startDate") startDate: String,
                             @Field("endDate") endDate: String,
                             @Field("pageNo") pageNo: String,
                             @Field("pageSize") pageSize: String) : Call<LockRecordResponse>

        /**
         * records is a single string that Retrofit percent-encodes, so the whole log goes out as
         * one form value in the body.
         */
        @FormUrlEncoded
        @POST("api/histories/upload")
        fun uploadRecordLogList(@Header("X-Access-Token") header: String,
                                @Field("client_id") client_id: String,
                                @Field("client_secret") client_secret: String,
                                @Field("accessToken") accessToken: String,
                                @Field("lockId") lockId: String,
                                @Field("records") records: String) : Call<BaseResponse>


        /**
         * Paging is sent as strings, as in getGuestList, and the reply is parsed as
         * PasscodeListResponse.
         */
        @FormUrlEncoded
        @POST("api/passcodes/list") // passcode list
        fun getPassCodeList(@Header("X-Access-Token") header: String,
                            @Field("client_id") client_id: String,
                            @Field("client_secret") client_secret: String,
                            @Field("accessToken") accessToken: String,
                            @Field("lockId") lockId: String,
                            @Field("pageNo") pageNo: String,
                            @Field("pageSize") pageSize: String) : Call<PasscodeListResponse>

        /**
         * startDate and endDate are nullable and are left out of the body when null. date and
         * labelPasscode are always sent.
         */
        @FormUrlEncoded
        @POST("api/passcodes/get")
        fun getPassCode(@Header("X-Access-Token") header: String,
                        @Field("client_id") client_id: String,
                        @Field("client_secret") client_secret: String,
                        @Field("accessToken") accessToken: String,
                        @Field("lockId") lockId: String,
                        @Field("keyboardPwdVersion") keyboardPwdVersion: String,
                        @Field("keyboardPwdType") keyboardPwdType: String,
                        @Field("startDate") startDate: String?,
                        @Field("endDate") endDate: String?,
                        @Field("date") date: String,
                        @Field("labelPasscode") labelPasscode: String) : Call<AckResponse>

        /**
         * The date keys are lowercase here (startdate, enddate, adddate) rather than the startDate
         * form used elsewhere. Form keys are case-sensitive and go out exactly as written.
         * labelPasscode may be null and is then omitted.
         */
        @FormUrlEncoded
        @POST("api/passcodes/add")
        fun addPassCode(@Header("X-Access-Token") header: String,
                        @Field("client_id") client_id: String,
                        @Field("client_secret") client_secret: String,
                        @Field("accessToken") accessToken: String,
                        @Field("lockId") lockId: String,
                        @Field("keyboardPwd") keyboardPwd: String,
                        @Field("startdate") startdate: String,
                        @Field("enddate") enddate: String,
                        @Field("addType") addType: String,
                        @Field("adddate") adddate: String,
                        @Field("labelPasscode") labelPasscode: String?) : Call<AckResponse>

        /**
         * A deleteType string is sent alongside keyboardPwdId. The same deleteType field appears
         * in deleteFingerprint and deleteIdentityCard.
         */
        @FormUrlEncoded
        @POST("api/passcodes/delete")
        fun deletePasscode(@Header("X-Access-Token") header: String,
                            @Field("client_id") client_id: String,
                            @Field("client_secret") client_secret: String,
                            @Field("accessToken") accessToken: String,
                            @Field("lockId") lockId: String,
                            @Field("keyboardPwdId") keyboardPwdId: String,
                            @Field("deleteType") deleteType: String) : Call<BaseResponse>



        /**
         * Posts to api/locks/resetPasscode. pwdInfo is a single string, sent form-encoded as it
         * is.
         */
        @FormUrlEncoded
        @POST("api/locks/resetPasscode")
        fun resetAllPasscode(@Header("X-Access-Token") header: String,
                             @Field("client_id") client_id: String,
                             @Field("client_secret") client_secret: String,
                             @Field("accessToken") accessToken: String,
                             @Field("lockId") lockId: String,
                             @Field("pwdInfo") pwdInfo: String) : Call<BaseResponse>



        /**
         * pageNo and pageSize are Int?. A non-null value goes out as its decimal text, so pageNo =
         * 2 becomes pageNo=2, and a null leaves that field out of the body.
         */
        @FormUrlEncoded
        @POST("api/fingerprints/list")
        fun listFingerprint(@Header("X-Access-Token") header: String,
                            @Field("client_id") client_id: String,
                            @Field("client_secret") client_secret: String,
                            @Field("accessToken") accessToken: String,
                            @Field("lockId") lockId: String,
                            @Field("pageNo") pageNo: Int?,
                            @Field("pageSize") pageSize: Int?,
                            @Field("date") date: String) : Call<FingerprintListResponse>

        /**
         * fingerprintNumber is sent as a string. Add, edit and delete all reply with
         * SimpleResponse.
         */
        @FormUrlEncoded
        @POST("api/fingerprints/add")
        fun addFingerprint(@Header("X-Access-Token") header: String,
                           @Field("client_id") client_id: String,
                           @Field("client_secret") client_secret: String,
                           @Field("accessToken") accessToken: String,
                           @Field("lockId") lockId: String,
                           @Field("fingerprintNumber") fingerprintNumber: String,
                           @Field("label") label: String,
                           @Field("startDate") startDate: String,
                           @Field("endDate") endDate: String,
                           @Field("date") date: String) : Call<SimpleResponse>

        /**
         * The record is named by fpId, not fingerprintNumber, and no date field is sent, unlike
         * add and delete.
         */
        @FormUrlEncoded
        @POST("api/fingerprints/edit")
        fun editFingerprint(@Header("X-Access-Token") header: String,
                            @Field("client_id") client_id: String,
                            @Field("client_secret") client_secret: String,
                            @Field("accessToken") accessToken: String,
                            @Field("lockId") lockId: String,
                            @Field("fpId") fpId: String,
                            @Field("label") label: String,
                            @Field("startDate") startDate: String,
                            @Field("endDate") endDate: String) : Call<SimpleResponse>

        /**
         * Sends fpId together with deleteType and date; the reply is parsed as SimpleResponse.
         */
        @FormUrlEncoded
        @POST("api/fingerprints/delete")
        fun deleteFingerprint(@Header("X-Access-Token") header: String,
                              @Field("client_id") client_id: String,
                              @Field("client_secret") client_secret: String,
                              @Field("accessToken") accessToken: String,
                              @Field("lockId") lockId: String,
                              @Field("fpId") fpId: String,
                              @Field("deleteType") deleteType: String,
                              @Field("date") date: String) : Call<SimpleResponse>

        /**
         * Uses the same Int? paging and date fields as listFingerprint; the reply is parsed as
         * CardListResponse.
         */
        @FormUrlEncoded
        @POST("api/identitycards/list")
        fun listIdentityCard(@Header("X-Access-Token") header: String,
                             @Field("client_id") client_id: String,
                             @Field("client_secret") client_secret: String,
                             @Field("accessToken") accessToken: String,
                             @Field("lockId") lockId: String,
                             @Field("pageNo") pageNo: Int?,
                             @Field("pageSize") pageSize: Int?,
                             @Field("date") date: String) : Call<CardListResponse>

        /**
         * cardNumber is sent as a string; add and edit both reply with OperationResponse.
         */
        @FormUrlEncoded
        @POST("api/identitycards/add")
        fun addIdentityCard(@Header("X-Access-Token") header: String,
                            @Field("client_id") client_id: String,
                            @Field("client_secret") client_secret: String,
                            @Field("accessToken") accessToken: String,
                            @Field("lockId") lockId: String,
                            @Field("cardNumber") cardNumber: String,
                            @Field("label") label: String,
                            @Field("startDate") startDate: String,
                            @Field("endDate") endDate: String,
                            @Field("date") date: String) : Call<OperationResponse>

        /**
         * The card is named by cardId, and, like editFingerprint, no date field is sent.
         */
        @FormUrlEncoded
        @POST("api/identitycards/edit")
        fun editIdentityCard(@Header("X-Access-Token") header: String,
                             @Field("client_id") client_id: String,
                             @Field("client_secret") client_secret: String,
                             @Field("accessToken") accessToken: String,
                             @Field("lockId") lockId: String,
                             @Field("cardId") cardId: String,
                             @Field("label") label: String,
                             @Field("startDate") startDate: String,
                             @Field("endDate") endDate: String) : Call<OperationResponse>

        /**
         * Replies with ConfirmResponse, a different type from the OperationResponse of add and
         * edit, so its result is parsed with a separate model.
         */
        @FormUrlEncoded
        @POST("api/identitycards/delete")
        fun deleteIdentityCard(@Header("X-Access-Token") header: String,
                               @Field("client_id") client_id: String,
                               @Field("client_secret") client_secret: String,
                               @Field("accessToken") accessToken: String,
                               @Field("lockId") lockId: String,
                               @Field("cardId") cardId: String,
                               @Field("deleteType") deleteType: String,
                               @Field("date") date: String) : Call<ConfirmResponse>

    }

}
