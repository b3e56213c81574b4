/*
 * Holds one card's number, label and validity window as a Gson-mapped model, plus a list stored
 * under the server's unavaibleCode key. Every field is nullable and stays null when its key is
 * missing from the JSON.
 */
package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CardData : Serializable {
    @Expose
    @SerializedName("cardNumber")
    var cardNumber: String? = null

    @Expose
    @SerializedName("label")
    var label: String? = null

    @Expose
    @SerializedName("startDate")
    var startDate: Long? = null

    @Expose
    @SerializedName("endDate")
    var endDate: Long? = null

    // The key is spelled this way by the server
    @Expose
    @SerializedName("unavaibleCode")
    var unavaibleCode: ArrayList<NoopHandler>? = null
}
