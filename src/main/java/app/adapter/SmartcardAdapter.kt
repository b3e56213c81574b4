/*
 * Binds CardInfo entries to rows of adapter_smartcard_list_row, showing each card's label and a
 * status line. The status reads permanent, expired, starting at a date or valid until a date,
 * depending on the card's end and start times. Button taps on a row arrive from
 * SmartcardViewHolder and are forwarded with the card to the SmartcardListener. Context and
 * listData must be set before the RecyclerView asks for a count or a bind, because both are used
 * with !!.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.api.CardListResponse.CardInfo
import app.ui.holder.SmartcardViewHolder
import app.util.AppUtils
import app.util.StringUtils
import co.sybera.app.R
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class SmartcardAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SmartcardViewHolder.SmartcardRowListener {
    @JvmField
    var listener : SmartcardListener? = null
    var listData : ArrayList<CardInfo>? = null
    var dateFormat : SimpleDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US)

    var context : Context? = null

    constructor(context : Context?, listData : ArrayList<CardInfo>) : this() {
        this.context = context
        this.listData = listData
    }

    fun setListener(listener: SmartcardListener) {
        this.listener = listener
    }

    /**
     * The delete button is reported as onItemClicked and the edit button as onItemLongClicked, so
     * a listener must handle them in that mapping.
     */
    override fun onDeleteClick(position: Int) {
        listener?.onItemClicked(position, listData!![position])
    }

    override fun onEditClick(position: Int) {
        listener?.onItemLongClicked(position, listData!![position])
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return listData!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SmartcardViewHolder) {
            var item : CardInfo = listData!![position]

            // Only a null label falls back to the unknown string; an empty label is shown as is.
            var label = if (item.label == null) context!!.resources.getString(R.string.unknown) else item.label!!

            holder.getCodeText()!!.setText(StringUtils.capitalizeWords(label))
            // Both buttons are shown on every row.
            holder.getDeleteButton()!!.visibility = View.VISIBLE
            holder.getEditButton()!!.visibility = View.VISIBLE

            // the far-future end date is treated like a missing one: permanent
            var endDate = if (item.endDate == null || item.endDate == 9999999999999L) 0L else item.endDate

            // Any end date of 1 or less, including the 0 set above for a missing or far-future
            // date, shows the permanent text.
            if (endDate != null && endDate <= 1) {
                holder.getTypeText()!!.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
                holder.getTypeText()!!.setText(context!!.resources.getString(R.string.door_permanent))
            }
            else {
                var currentTime = AppUtils.currentTimeMillis()
                // Here endDate is at least 2. With an end of 5000 and a current time of 6000 the
                // card is expired, while an end of 7000 goes on to the start check.
                if (endDate!! >= 2 && currentTime > endDate!!) {
                    holder.getTypeText()!!.setTextColor(ContextCompat.getColor(context!!, R.color.red_error))
                    holder.getTypeText()!!.setText(context!!.resources.getString(R.string.smartcard_expired))
                }
                else {
                    // A null start becomes 0, which is never after now, so such a card shows its
                    // end date. The start check compares against new Date(), while the expiry
                    // check above uses AppUtils.currentTimeMillis.
                    var startDate = if (item.startDate == null) 0L else item.startDate
                    var d = Date()
                    d.time = startDate!!
                    if (d.after(Date())) {
                        var date = dateFormat.format(d)
                        holder.getTypeText()!!.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
                        holder.getTypeText()!!.setText(context!!.resources.getString(R.string.ekey_list_start, date))
                    }
                    else {
                        var e = Date()
                        e.time = endDate!!
                        var date = dateFormat.format(e)
                        holder.getTypeText()!!.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
                        holder.getTypeText()!!.setText(context!!.resources.getString(R.string.ekey_list_till, date))
                    }
                }
            }

            // The last row hides its divider, and the else branch restores it on recycled holders.
            if (position == listData!!.size - 1) {
                holder.getDivider()!!.visibility = View.GONE
            }
            else {
                holder.getDivider()!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Each holder registers this adapter as its row listener, so button taps come back with the
     * row's position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder : RecyclerView.ViewHolder
        var layout : View = LayoutInflater.from(parent.context).inflate(R.layout.adapter_smartcard_list_row, parent, false)
        holder = SmartcardViewHolder(layout)
        (holder as SmartcardViewHolder).setRowListener(this)

        return holder
    }

    interface SmartcardListener {
        fun onItemLongClicked(position : Int, item : CardInfo)
        fun onItemClicked(position : Int, item : CardInfo)
    }
}
