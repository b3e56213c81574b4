/*
 * Keeps a Retrofit call so cancel() can abort it; does nothing when unset.
 */
package app.api.request

import app.api.BaseResponse
import retrofit2.Call

class CallCanceller<RESPONSE: BaseResponse> {

    var call: Call<*>? = null

    fun cancel() {
        call?.cancel()
    }
}
