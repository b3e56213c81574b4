/*
 * Declares a second set of POST endpoints for a lock service. Its form keys are mostly camelCase
 * (clientId, accessToken), and none of its methods sends a header. No Retrofit instance is built
 * here, so whatever creates a proxy for APITTLockInterface also picks its base URL and client.
 * Apart from the two oauth2/token calls, every method sends a date field, and the user token
 * travels only as the accessToken field. Four methods return Call<Any>; Gson fills those replies
 * with generic maps, lists and numbers instead of a typed model.
 */
package co.sybera.app.api

import app.api.AckResponse
import app.api.BaseResponse
import app.api.KeyIdResponse
import app.api.KeyListResponse
import app.api.KeyListResponse2
import app.api.LockKeyResponse
import app.api.LockRecordResponse
import app.api.PasscodeListResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The outer interface has no members of its own and only nests APITTLockInterface, so callers
 * refer to APITTLockService.APITTLockInterface.
 */
interface APITTLockService {

    /**
     * Only changePass and registerUser send clientSecret; the lock, key and passcode methods send
     * clientId together with accessToken instead.
     */
    interface APITTLockInterface {
        /**
         * Posts to the same oauth2/token path as refreshToken; the server can tell the two apart
         * only by grant_type and the fields sent. As Call<Any>, a JSON object reply arrives as a
         * Gson LinkedTreeMap whose numbers are Doubles, so the caller reads values by key.
         */
        @FormUrlEncoded
        @POST("oauth2/token")
        fun signIn(@Field("client_id") client_id: String,
                   @Field("client_secret") client_secret: String,
                   @Field("grant_type") grant_type: String,
                   @Field("username") username: String,
                   @Field("password") password: String,
                   @Field("redirect_uri") redirect_uri: String) : Call<Any>

        /**
         * Uses client_id and client_secret in snake case, as signIn does, unlike the camelCase
         * keys of the v3 methods below.
         */
        @FormUrlEncoded
        @POST("oauth2/token")
        fun refreshToken(@Field("client_id") client_id: String,
                         @Field("client_secret") client_secret: String,
                         @Field("grant_type") grant_type: String,
                         @Field("refresh_token") refresh_token: String,
                         @Field("redirect_uri") redirect_uri: String) : Call<Any>

        @FormUrlEncoded
        @POST("v3/user/resetPassword")
        fun changePass(@Field("clientId") client_id: String,
                       @Field("clientSecret") client_secret: String,
                       @Field("username") username: String,
                       @Field("password") password: String,
                       @Field("date") date: String) : Call<BaseResponse>

        /**
         * Sends the same fields as changePass, but the reply is parsed as Call<Any> rather than
         * BaseResponse.
         */
        @FormUrlEncoded
        @POST("v3/user/register")
        fun registerUser(@Field("clientId") client_id: String,
                         @Field("clientSecret") client_secret: String,
                         @Field("username") username: String,
                         @Field("password") password: String,
                         @Field("date") date: String) : Call<Any>

        /**
         * Unlike APIService's initLocks, every field here is non-null, so all of them are always
         * sent, and there is no client secret or X-Access-Token header.
         */
        @FormUrlEncoded
        @POST("v3/lock/init")
        fun initLocks(@Field("clientId") clientId: String,
                      @Field("accessToken") accessToken: String,
                      @Field("lockName") lockName: String,
                      @Field("lockAlias") lockAlias: String,
                      @Field("lockMac") lockMac: String,
                      @Field("lockKey") lockKey: String,
                      @Field("lockFlagPos") lockFlagPos: String,
                      @Field("aesKeyStr") aesKeyStr: String,
                      @Field("lockVersion") lockVersion: String,
                      @Field("date") date: String,
                      @Field("adminPwd") adminPwd: String,
                      @Field("noKeyPwd") noKeyPwd: String,
                      @Field("deletePwd") deletePwd: String,
                      @Field("pwdInfo") pwdInfo: String,
                      @Field("timestamp") timestamp: String,
                      @Field("specialValue") specialValue: String,
                      @Field("electricQuantity") electricQuantity: String,
                      @Field("timezoneRawOffset") timezoneRawOffset: String,
                      @Field("modelNum") modelNum: String,
                      @Field("hardwareRevision") hardwareRevision: String,
                      @Field("firmwareRevision") firmwareRevision: String) : Call<LockKeyResponse>

        /**
         * Posts to v3/lock/listKey with string paging and the request date; the reply is parsed as
         * KeyListResponse.
         */
        @FormUrlEncoded
        @POST("v3/lock/listKey")
        fun getGuestList(@Field("clientId") clientId: String,
                         @Field("accessToken") accessToken: String,
                         @Field("lockId") lockId: String,
                         @Field("pageNo") pageNo: String,
                         @Field("pageSize") pageSize: String,
                         @Field("date") date: String) : Call<KeyListResponse>

        /**
         * The guest is named by receiverUsername, whereas APIService.inviteGuest sends email,
         * phone and name instead.
         */
        @FormUrlEncoded
        @POST("v3/key/send")
        fun inviteGuest(@Field("clientId") clientId: String,
                        @Field("accessToken") accessToken: String,
                        @Field("lockId") lockId: String,
                        @Field("receiverUsername") receiverUsername: String,
                        @Field("startDate") startDate: String,
                        @Field("endDate") endDate: String,
                        @Field("date") date: String,
                        @Field("remarks") remarks: String) : Call<KeyIdResponse>

        /**
         * Names the key by keyId alone and adds the request date.
         */
        @FormUrlEncoded
        @POST("v3/key/delete")
        fun deleteGuest(@Field("clientId") clientId: String,
                        @Field("accessToken") accessToken: String,
                        @Field("keyId") keyId: String,
                        @Field("date") date: String) : Call<BaseResponse>

        /**
         * This path starts with '/', so Retrofit resolves it from the host root and drops any path
         * in the base URL. Paths without the slash are appended after the base path instead. For
         * example, a base path of /a/ gives /v3/lock/resetKeyboardPwd here, but /a/v3/lock/listKey
         * for getGuestList.
         */
        @FormUrlEncoded
        @POST("/v3/lock/resetKeyboardPwd")
        fun resetAllPasscode(@Field("clientId") clientId: String,
                        @Field("accessToken") accessToken: String,
                        @Field("lockId") lockId: String,
                        @Field("pwdInfo") pwdInfo: String,
                        @Field("timestamp") timestamp: String,
                        @Field("date") date: String) : Call<BaseResponse>

        /**
         * This path is also root-relative, so the same base-path rule as resetAllPasscode applies.
         */
        @FormUrlEncoded
        @POST("/v3/lock/deleteAllKey")
        fun resetEKey(@Field("clientId") clientId: String,
                        @Field("accessToken") accessToken: String,
                        @Field("lockId") lockId: String,
                        @Field("date") date: String) : Call<BaseResponse>

        /**
         * Sends lastUpdateDate as well as the request date; the reply is parsed as
         * KeyListResponse2, the same type APIService.getDoorList uses.
         */
        @FormUrlEncoded
        @POST("v3/key/syncData")
        fun getDoorList(@Field("clientId") clientId: String,
                        @Field("accessToken") accessToken: String,
                        @Field("lastUpdateDate") lastUpdateDate: String,
                        @Field("date") date: String) : Call<KeyListResponse2>

        /**
         * Paging is sent as strings, plus the request date.
         */
        @FormUrlEncoded
        @POST("v3/lock/listKeyboardPwd")
        fun getPassCodeList(@Field("clientId") clientId: String,
                            @Field("accessToken") accessToken: String,
                            @Field("lockId") lockId: String,
                            @Field("pageNo") pageNo: String,
                            @Field("pageSize") pageSize: String,
                            @Field("date") date: String) : Call<PasscodeListResponse>

        /**
         * Returns Call<Any>, so the reply arrives as a generic Gson map, not as the AckResponse
         * type that addPassCode uses.
         */
        @FormUrlEncoded
        @POST("v3/keyboardPwd/get")
        fun generatePassCode(@Field("clientId") clientId: String,
                         @Field("accessToken") accessToken: String,
                         @Field("lockId") lockId: String,
                         @Field("keyboardPwdVersion") keyboardPwdVersion: String,
                         @Field("keyboardPwdType") keyboardPwdType: String,
                         @Field("startDate") startDate: String,
                         @Field("endDate") endDate: String,
                         @Field("date") date: String) : Call<Any>

        /**
         * Uses camelCase startDate and endDate, unlike the lowercase keys of
         * APIService.addPassCode.
         */
        @FormUrlEncoded
        @POST("v3/keyboardPwd/add")
        fun addPassCode(@Field("clientId") clientId: String,
                        @Field("accessToken") accessToken: String,
                        @Field("lockId") lockId: String,
                        @Field("keyboardPwd") keyboardPwd: String,
                        @Field("startDate") startDate: String,
                        @Field("endDate") endDate: String,
                        @Field("date") date: String) : Call<AckResponse>

        /**
         * No deleteType field is sent, unlike APIService.deletePasscode.
         */
        @FormUrlEncoded
        @POST("v3/keyboardPwd/delete")
        fun deletePasscode(@Field("clientId") clientId: String,
                        @Field("accessToken") accessToken: String,
                        @Field("lockId") lockId: String,
                        @Field("keyboardPwdId") keyboardPwdId: String,
                        @Field("date") date: String) : Call<BaseResponse>

        /**
         * The keyboardPwd parameter is sent under the key newKeyboardPwd. changeType is the only
         * nullable parameter in this interface: a value of 2 goes out as changeType=2, and null
         * drops the field.
         */
        @FormUrlEncoded
        @POST("v3/keyboardPwd/change")
        fun changePassCode(@Field("clientId") clientId: String,
                           @Field("accessToken") accessToken: String,
                           @Field("lockId") lockId: String,
                           @Field("keyboardPwdId") keyboardPwdId: String,
                           @Field("newKeyboardPwd") keyboardPwd: String,
                           @Field("changeType") changeType: Int?,
                           @Field("startDate") startDate: String,
                           @Field("endDate") endDate: String,
                           @Field("date") date: String) : Call<BaseResponse>

        /**
         * All eight fields are required and are sent as strings: the date range, the paging and
         * the request date.
         */
        @FormUrlEncoded
        @POST("v3/lockRecord/list")
        fun getRecordLogList(@Field("clientId") clientId: String,
                             @Field("accessToken") accessToken: String,
                             @Field("lockId") lockId: String,
                             @Field("startDate") startDate: String,
                             @Field("endDate") endDate: String,
                             @Field("pageNo") pageNo: String,
                             @Field("pageSize") pageSize: String,
                             @Field("date") date: String) : Call<LockRecordResponse>

        /**
         * records is one string that Retrofit percent-encodes as a single form value.
         */
        @FormUrlEncoded
        @POST("v3/lockRecord/upload")
        fun uploadRecordLogList(@Field("clientId") clientId: String,
                                @Field("accessToken") accessToken: String,
                                @Field("lockId") lockId: String,
                                @Field("records") records: String,
                                @Field("date") date: String) : Call<BaseResponse>

        /**
         * The new admin code goes in a field named password, as in APIService.changeAdminCode.
         */
        @FormUrlEncoded
        @POST("v3/lock/changeAdminKeyboardPwd")
        fun changeAdminCode(@Field("clientId") clientId: String,
                            @Field("accessToken") accessToken: String,
                            @Field("lockId") lockId: String,
                            @Field("password") password: String,
                            @Field("date") date: String) : Call<BaseResponse>

        /**
         * Sends only lockAlias, whereas APIService.editLock also sends lockCity and lockAddress.
         */
        @FormUrlEncoded
        @POST("v3/lock/rename")
        fun changeLockName(@Field("clientId") clientId: String,
                           @Field("accessToken") accessToken: String,
                           @Field("lockId") lockId: String,
                           @Field("lockAlias") lockAlias: String,
                           @Field("date") date: String) : Call<BaseResponse>
    }
}
