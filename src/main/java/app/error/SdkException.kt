/*
 * An Exception whose message argument becomes its message, which may be null.
 */
package app.error

class SdkException(code: Int, message: String?, detail: String?) : Exception(message)
