/*
 * Has no state; its single onTime entry takes a nullable Long.
 */
package app.ble

class TimeCallback {
    fun onTime(time: Long?) {}
}
