/*
 * Forwards a non-null card-list body to the main thread, where BaseApiCallback checks its status
 * before calling onSuccess; HTTP and transport errors are reported in the generic detail format.
 */
package app.net.callback

import app.api.CardListResponse
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import retrofit2.Response

class CardListResponseCallback(callback: ResponseCallback<in CardListResponse>?) : ForceLogoutCallback<CardListResponse>(callback) {

  override fun onSuccessBody(response: Response<CardListResponse>) {
    response.body()?.run {
      postToMainThread(this)
    }
  }

  override fun onErrorMessage(code: Int, errorMessage: String) = reportErrorMessage(code, errorMessage)
}
