/*
 * Turns Retrofit outcomes into ResponseCallback results. onResponse hands each reply to
 * processResponse, which turns a failed HTTP reply into a readable message, runs handleStatusError
 * and then onErrorMessage, and passes a present body to onSuccessBody. Subclasses then call
 * postToMainThread, whose handleResponse reads the body's own status and calls onSuccess,
 * onTokenError or dispatchError. Transport failures arrive through onFailure as codes 1001, 1002
 * or 1000.
 */
package app.net.callback.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.api.BaseResponse
import app.error.SdkException
import app.network.callback.ResponseCallback
import app.util.AppUtils
import co.sybera.app.R
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import javax.net.ssl.SSLException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * context supplies every message string. callback may be null, in which case handleResponse does
 * nothing and dispatchError drops the error.
 */
abstract class BaseApiCallback<RESPONSE : BaseResponse>(
    private val context: Context,
    private val callback: ResponseCallback<in RESPONSE>?
) : Callback<RESPONSE> {

  abstract fun onSuccessBody(response: Response<RESPONSE>)

  abstract fun onTokenError(errorMessage: String)

  abstract fun onErrorMessage(code: Int, errorMessage: String)

  abstract fun handleStatusError(code: Int, errorMessage: String)

  /**
   * If the caller's onError throws, it is called once more with code 2000 and the exception's
   * message, and the exception is logged.
   */
  fun dispatchError(error: SdkException) {
    callback?.run {
      try {
        onError(error)
      } catch (e: Exception) {
        onError(SdkException(2000, e.message, null))
        AppUtils.instance.logThrowable(e)
      }
    }
  }

  private fun handleResponse(response: RESPONSE?) {
    if (callback == null) return
    try {
      val resp = response as BaseResponse
      var status = resp.errCode
      var message = resp.errMsg
      resp.status?.let {
        val errCode = try {
          it.errCode!!.toInt()
        } catch (e: Exception) {
          0
        }
        // Nested codes below 400 count as success. For example, "200" becomes 0, "422" stays 422,
        // and an unparsable or missing code becomes 0.
        status = if (errCode < 400) 0 else errCode
        message = it.errMsg
      }
      status = status ?: 0
      message = message ?: context.getString(R.string.error_message_generic_detail2)
      // This is checked before the status, so even a status of 0 goes to onTokenError when the
      // message contains "token" in any letter case.
      if (message!!.lowercase().contains("token") || status == 401) {
        onTokenError(message!!)
        return
      }
      when (status) {
        0 -> callback.onSuccess(response!!)
        else -> dispatchError(SdkException(status!!, message, null))

      }
    } catch (e: Exception) {
      AppUtils.instance.logThrowable(e)
      // Failures while reading the body are logged and reported as 2001 for a ClassCastException,
      // or 2000 otherwise.
      when (e) {
        is ClassCastException -> dispatchError(SdkException(2001, e.message, null))
        else -> dispatchError(SdkException(2000, e.message, null))
      }
    }
  }

  /**
   * Runs handleResponse on the main looper, so the caller's onSuccess and the body-status errors
   * are delivered on the main thread.
   */
  fun postToMainThread(data: RESPONSE) {

    Handler(Looper.getMainLooper()).post {

      handleResponse(data)
    }
  }

  fun reportErrorMessage(
      code: Int,
      errorMessage: String
  ) {
    AppUtils.instance.logMessage(Log.ERROR, "ERROR : $errorMessage")
    dispatchError(SdkException(code, String.format(context.getString(R.string.error_message_generic_detail), errorMessage), null))
  }

  /**
   * Prefers the nested status message, then the top-level errMsg, then description, then the
   * generic connection text. A read failure yields an empty string, which processResponse
   * replaces.
   */
  private fun errorBodyText(response: Response<RESPONSE>): String {
    return try {
      val text = response.errorBody()?.bytes()?.let { String(it, Charset.forName("UTF-8")) }
      val errorResponse = BaseResponse(context,text!!)
      val message = errorResponse.status?.errMsg ?: ""
      if (message.isEmpty()) {
        errorResponse.errMsg ?: errorResponse.description ?: context.getString(R.string.error_conn_generic)
      } else {
        message
      }
    } catch (e: IOException) {
      AppUtils.instance.logThrowable(e)
      ""
    }
  }

  fun processResponse(response: Response<RESPONSE>?) {
    var errorMessage: String
    var code: Int
    response?.run {
      code = this.code()
      if (this.isSuccessful.not()) {
        errorMessage = if (this.errorBody() != null) errorBodyText(this) else this.raw().message
        // An HTML error page is never shown; clearing it lets the per-code text below take over.
        if (errorMessage.contains("</html>")) errorMessage = ""
        if (errorMessage.isEmpty() || errorMessage == context.getString(R.string.error_json)) {
          errorMessage =
              when (code) {
                400 -> context.getString(R.string.error_conn_400)
                401 -> context.getString(R.string.error_conn_401)
                403 -> context.getString(R.string.error_conn_403)
                404 -> context.getString(R.string.error_conn_404)
                408 -> context.getString(R.string.error_conn_408)
                500 -> context.getString(R.string.error_conn_500)
                501 -> context.getString(R.string.error_conn_501)
                502 -> context.getString(R.string.error_conn_502)
                503 -> context.getString(R.string.error_conn_503)
                504 -> context.getString(R.string.error_conn_504)
                else -> errorMessage
              }.let {
                if (it.isEmpty()) context.getString(R.string.error_conn_generic) else it
              }
          // Only a 5xx whose message was empty or the JSON error text gets here; for example, 503
          // first maps to error_conn_503, then is replaced.
          if (code in 500..599) {
                   errorMessage = context.getString(R.string.error_conn_maintenance)
          }
        }
        // handleStatusError runs first, so in ForceLogoutCallback a 401 clears the session before
        // the error reaches the caller.
        handleStatusError(code, errorMessage)
        onErrorMessage(code, errorMessage)
        return
      }
      // A successful reply without a body, such as a 204, is reported as an error with its HTTP
      // code.
      if (this.body() == null) {
        errorMessage = context.getString(R.string.error_conn_generic)
        onErrorMessage(code, errorMessage)
        return
      }
      onSuccessBody(this)
    } ?: run {
      AppUtils.instance.logMessage(Log.ERROR, "response somehow is null")
      errorMessage = context.getString(R.string.error_unknown)
      onErrorMessage(1000, errorMessage)
    }
  }

  override fun onFailure(
      call: Call<RESPONSE>,
      throwable: Throwable
  ) {
    // Cancelled calls report nothing.
    if (call.isCanceled) return
    when (throwable) {
      is UnknownHostException,
      is SSLException,
      is ConnectException      -> onErrorMessage(1001, context.getString(R.string.error_conn_generic))
      is SocketTimeoutException -> onErrorMessage(1002, context.getString(R.string.error_conn_time_out))
      else                     -> {
        AppUtils.instance.logMessage(Log.ERROR, "error occur")
        AppUtils.instance.logMessage(Log.ERROR, Log.getStackTraceString(throwable))
        if (throwable.message != null) {
          AppUtils.instance.showToast(throwable.message!!)
        }
        onErrorMessage(1000, context.getString(R.string.error_unknown))
      }
    }
  }


  override fun onResponse(call: Call<RESPONSE>, response: Response<RESPONSE>) = processResponse(response)
}
