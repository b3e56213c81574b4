/*
 * Gson-mapped model that pairs a lock's name with its city and street address. All three fields
 * are nullable and stay null when their key is absent.
 */
package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LockAddress : Serializable {
    @Expose
    @SerializedName("lockName")
    var lockName: String? = null

    @Expose
    @SerializedName("city")
    var city: String? = null

    @Expose
    @SerializedName("address")
    var address: String? = null
}
