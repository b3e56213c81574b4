/*
 * Forwards a non-null item body to the main thread for BaseApiCallback's status check and its
 * success or error dispatch; each HTTP or transport error goes through reportErrorMessage.
 */
package app.net.callback

import app.api.ItemResponse
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import retrofit2.Response

class ItemResponseCallback(callback: ResponseCallback<in ItemResponse>?) : ForceLogoutCallback<ItemResponse>(callback) {

  override fun onSuccessBody(response: Response<ItemResponse>) {
    response.body()?.run {
      postToMainThread(this)
    }
  }

  override fun onErrorMessage(code: Int, errorMessage: String) = reportErrorMessage(code, errorMessage)
}
