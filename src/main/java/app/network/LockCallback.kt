package app.network

import com.ttlock.bl.sdk.entity.Error

/**
 * Generic callback with a success, a failure and an SDK error outcome
 *
 * @param Generic @RESPONSE extends any class
 */
interface LockCallback<RESPONSE> {

    /**
     * Called with the successful result.
     *
     * @param response The response data of @RESPONSE type.
     */
    fun onSuccess(response: RESPONSE)

    /**
     * Called with a failure message.
     *
     * @param error
     */
    fun onFailure(error: String)

    /**
     * Called with an error reported by the lock SDK library.
     *
     * @param error
     */
    fun onError(error: Error)

    /**
     * Called instead of running the operation while the lock is busy with an operation log
     * read. It is reported like a lock that could not be reached.
     *
     * @param lockAddress
     */
    fun onLockBusy(lockAddress: String) {
        onFailure(lockAddress)
    }

}
