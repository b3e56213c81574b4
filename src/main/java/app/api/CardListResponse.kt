/*
 * Gson model of a server reply that lists cards. The top-level cardList array becomes CardInfo
 * objects, each holding a card's id, lock, number, label, start and end values and its
 * unavaibleCode entries, on top of the status fields that BaseResponse brings. The public fields
 * and the Java-style accessors reach the same storage, so callers can use either.
 */
package app.api

import app.lock.model.NoopHandler
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * cardList is null, not empty, when the JSON has no cardList key.
 */
class CardListResponse : BaseResponse(), Serializable {
    @Expose
    @SerializedName("cardList")
    @JvmField
    var cardList: List<CardInfo>? = null

    fun getCardList(): List<CardInfo>? {
        return cardList
    }

    fun setCardList(value: List<CardInfo>?) {
        cardList = value
    }

    /**
     * Inner, so each card references its enclosing response. Java-serializing a card writes that
     * outer instance too.
     */
    inner class CardInfo : Serializable {
        /**
         * cardId and cardNumber are Strings; numeric JSON values are read into them as text.
         */
        @Expose
        @SerializedName("cardId")
        @JvmField
        var cardId: String? = null

        /**
         * Under Gson, a JSON value that is not a whole number within Int range fails the parse of
         * the whole reply.
         */
        @Expose
        @SerializedName("lockId")
        @JvmField
        var lockId: Int? = null

        @Expose
        @SerializedName("cardNumber")
        @JvmField
        var cardNumber: String? = null

        @Expose
        @SerializedName("label")
        @JvmField
        var label: String? = null

        @Expose
        @SerializedName("startDate")
        @JvmField
        var startDate: Long? = null

        @Expose
        @SerializedName("endDate")
        @JvmField
        var endDate: Long? = null

        @Expose
        @SerializedName("unavaibleCode")
        @JvmField
        var unavaibleCode: ArrayList<NoopHandler>? = null

        fun getCardId(): String? {
            return cardId
        }

        fun getCardNumber(): String? {
            return cardNumber
        }

        fun getEndDate(): Long? {
            return endDate
        }

        fun getLabel(): String? {
            return label
        }

        fun getLockId(): Int? {
            return lockId
        }

        fun getStartDate(): Long? {
            return startDate
        }

        fun getUnavaibleCode(): ArrayList<NoopHandler>? {
            return unavaibleCode
        }

        fun setUnavaibleCode(value: ArrayList<NoopHandler>?) {
            unavaibleCode = value
        }
    }
}
