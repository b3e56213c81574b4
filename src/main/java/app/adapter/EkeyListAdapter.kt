/*
 * Lists passcodes as rows, each with a fixed passcode icon, a name built from the label and the
 * code, and a coloured status line. Taps from EKeyViewHolder come in through onRowClick, which
 * looks up the PasscodeItem and forwards it with its position to the OnItemClickListener set
 * through setListener. onBindViewHolder checks status cases in a fixed order: master, then
 * permanent when endDate is 1 or less, then expired, then not yet started, then valid until. The
 * two-argument constructor is required, because listData and context are dereferenced with !!.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.api.PasscodeListResponse.PasscodeItem
import app.ui.holder.EKeyViewHolder
import app.util.AppUtils
import app.util.StringUtils
import co.sybera.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EkeyListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, EKeyViewHolder.EKeyRowListener {
    private val dateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US)
    private var context: Context? = null
    private var listener: OnItemClickListener? = null
    private var listData: ArrayList<PasscodeItem>? = null

    constructor()

    constructor(context: Context?, listData: ArrayList<PasscodeItem>) {
        this.context = context
        this.listData = listData
    }

    fun setListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return listData!!.size
    }

    override fun onRowClick(i: Int) {
        if (listener != null) {
            val item = listData!![i]
            listener!!.onItemClick(i, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_ekey_list_row, parent, false)
        val viewHolder: RecyclerView.ViewHolder = EKeyViewHolder(view)
        (viewHolder as EKeyViewHolder).setRowListener(this)
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        if (holder is EKeyViewHolder) {
            val item = listData!![i]
            val viewHolder = holder

            // The icon comes from a resource on every bind and nothing is loaded, so a recycled
            // row cannot keep an earlier image.
            viewHolder.getGuestIcon()!!.setImageResource(R.drawable.ic_passcode)

            var guestName = item.keyboardPwd
            val labelPasscode = item.labelPasscode
            // With both label and code present the name reads label (code), for example Front
            // (123456). With only the code, the code is shown. With the code missing, the unknown
            // string is shown even if a label exists.
            if (!labelPasscode.isNullOrEmpty() && !guestName.isNullOrEmpty()) {
                guestName = item.labelPasscode + " (" + guestName + ")"
            }
            if (guestName.isNullOrEmpty()) {
                guestName = context!!.resources.getString(R.string.unknown)
            }
            viewHolder.getGuestName()!!.setText(StringUtils.capitalizeWords(guestName))

            // Comparing with true treats a null isMaster as not master.
            if (item.isMaster == true) {
                viewHolder.getGuestDesc()!!.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
                viewHolder.getGuestDesc()!!.text = context!!.resources.getString(R.string.master)

            } else {
                // A null end date becomes 0. Both 0 and 1 count as permanent, so only values of 2
                // or more are read as timestamps.
                val endDate = if (item.endDate == null) 0L else item.endDate!!
                if (endDate <= 1L) {
                    viewHolder.getGuestDesc()!!.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
                    viewHolder.getGuestDesc()!!.text = context!!.resources.getString(R.string.door_permanent)
                } else {
                    val now = AppUtils.currentTimeMillis()
                    // Expired once the current time from AppUtils has passed endDate. For example,
                    // endDate 1000 with now 2000 shows the expired text in red.
                    if (2 <= endDate && now > endDate) {
                        viewHolder.getGuestDesc()!!.setTextColor(ContextCompat.getColor(context!!, R.color.red_error))
                        viewHolder.getGuestDesc()!!.text = context!!.resources.getString(R.string.passcode_expired)

                    } else {
                        // A null start date becomes the epoch, which is always in the past, so
                        // such an item falls through to the till text.
                        val startDate = if (item.startDate == null) 0L else item.startDate!!
                        val sDate = Date()
                        sDate.time = startDate
                        if (sDate.after(Date())) {
                            val sDateStr = dateFormat.format(sDate)
                            // Each branch sets the colour as well as the text, because a recycled
                            // holder may still carry the red of an expired row.
                            viewHolder.getGuestDesc()!!.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
                            viewHolder.getGuestDesc()!!.text = context!!.resources.getString(R.string.ekey_list_start, sDateStr)
                        } else {
                            val eDate = Date()
                            eDate.time = endDate
                            val eDateStr = dateFormat.format(eDate)
                            viewHolder.getGuestDesc()!!.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
                            viewHolder.getGuestDesc()!!.text = context!!.resources.getString(R.string.ekey_list_till, eDateStr)
                        }
                    }
                }
            }
        }
    }

    /**
     * There is only one row layout, so every position reports view type 0.
     */
    override fun getItemViewType(i: Int): Int {
        return 0
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: PasscodeItem)
    }
}
