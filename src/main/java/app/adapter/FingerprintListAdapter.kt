/*
 * Lists fingerprints as rows, each with a label, a coloured status line, edit and delete buttons,
 * and a divider between rows. FingerprintViewHolder reports edit and delete taps to onEditClick
 * and onDeleteClick; each looks up the FingerprintItem and forwards it with its position to the
 * OnFingerprintListener set through setListener. The status logic follows the passcode list but
 * has no master case, and a fixed far-future end date is folded into permanent. listData and
 * context are dereferenced with !!, so the two-argument constructor is required.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.api.FingerprintListResponse.FingerprintItem
import app.ui.holder.FingerprintViewHolder
import app.util.AppUtils
import app.util.StringUtils
import co.sybera.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FingerprintListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, FingerprintViewHolder.FingerprintRowListener {
    private val dateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US)
    private var context: Context? = null
    private var listener: OnFingerprintListener? = null
    private var listData: ArrayList<FingerprintItem>? = null

    constructor()

    constructor(context: Context?, listData: ArrayList<FingerprintItem>) {
        this.context = context
        this.listData = listData
    }

    fun setListener(listener: OnFingerprintListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return listData!!.size
    }

    /**
     * Forwards the delete tap with the item at that position; with no listener set the tap is
     * dropped, and the position must still be a valid index.
     */
    override fun onDeleteClick(i: Int) {
        if(listener != null) {
            val item = listData!![i]
            listener!!.onDeleteClick(i, item)
        }
    }

    /**
     * Same lookup and forwarding as delete, but sent to the listener's edit callback.
     */
    override fun onEditClick(i: Int) {
        if(listener != null) {
            val item = listData!![i]
            listener!!.onEditClick(i, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_fingerprint_list_row, parent, false)
        val viewHolder: RecyclerView.ViewHolder = FingerprintViewHolder(view)
        (viewHolder as FingerprintViewHolder).setRowListener(this)
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        if (holder is FingerprintViewHolder) {
            val item = listData!![i]

            var guestName = item.label
            // Only a null label falls back to the unknown string; an empty label is shown as an
            // empty name.
            if (guestName == null) {
                guestName = context!!.resources.getString(R.string.unknown)
            }
            holder.getCodeText()!!.setText(StringUtils.capitalizeWords(guestName))

            // Both buttons are set visible on every bind, so a recycled holder always shows them.
            holder.getEditButton()!!.visibility = View.VISIBLE
            holder.getDeleteButton()!!.visibility = View.VISIBLE

            // the far-future end date counts as permanent
            var endDate = if(item.endDate == null) 0L else item.endDate!!
            // Only this exact value is folded into 0. Any other large end date is still shown as a
            // valid-until date.
            if(endDate == 9999999999999L) {
                endDate = 0L
            }

            // An end date of 0 or 1, including a null or folded one, shows the permanent text in
            // gray.
            if (endDate <= 1L) {
                holder.getTypeText()!!.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
                holder.getTypeText()!!.text = context!!.resources.getString(R.string.door_permanent)

            } else {
                val now = AppUtils.currentTimeMillis()
                // Expired once the current time has passed endDate, shown in red; the other
                // branches reset the colour to gray because holders are recycled.
                if (2 <= endDate && now > endDate) {
                    holder.getTypeText()!!.setTextColor(ContextCompat.getColor(context!!, R.color.red_error))
                    holder.getTypeText()!!.text = context!!.resources.getString(R.string.fingerprint_expired)

                } else {
                    // A start still in the future shows the start date. A null start becomes the
                    // epoch and falls through to the till text.
                    val startDate = if (item.startDate == null) 0L else item.startDate!!
                    val sDate = Date()
                    sDate.time = startDate
                    if (sDate.after(Date())) {
                        val sDateStr = dateFormat.format(sDate)
                        holder.getTypeText()!!.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
                        holder.getTypeText()!!.text = context!!.resources.getString(R.string.ekey_list_start, sDateStr)
                    } else {
                        val eDate = Date()
                        eDate.time = endDate
                        val eDateStr = dateFormat.format(eDate)
                        holder.getTypeText()!!.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
                        holder.getTypeText()!!.text = context!!.resources.getString(R.string.ekey_list_till, eDateStr)
                    }
                }
            }

            // The last row, at index size - 1, hides its divider and every other row shows it.
            // When a row is added after the current last one, that old last row must be rebound,
            // or it keeps its hidden divider.
            if(i == (listData!!.size - 1)) {
                holder.getDivider()!!.visibility = View.GONE
            } else {
                holder.getDivider()!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * There is only one row layout, so every position reports view type 0.
     */
    override fun getItemViewType(i: Int): Int {
        return 0
    }

    interface OnFingerprintListener {
        fun onDeleteClick(position: Int, item: FingerprintItem)
        fun onEditClick(position: Int, item: FingerprintItem)
    }

}
