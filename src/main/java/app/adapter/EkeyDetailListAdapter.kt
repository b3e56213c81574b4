/*
 * Shows key users as rows, each with an avatar, a name and a line describing access: master,
 * permanent, starting on a date, or valid until a date. Row taps from EKeyViewHolder arrive at
 * onRowClick, which looks up the KeyUser and forwards it with its position to the
 * OnItemClickListener set through setListener. onBindViewHolder fills in missing name, avatar and
 * dates, loads the avatar through Glide, and picks the description by checking startDate and
 * endDate against the current time. listData and context are dereferenced with !! throughout, so
 * the two-argument constructor must be used.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.api.KeyListResponse2.KeyUser
import app.ui.holder.EKeyViewHolder
import app.util.AppUtils
import app.util.StringUtils
import app.util.ViewUtils
import co.sybera.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EkeyDetailListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, EKeyViewHolder.EKeyRowListener {
    /**
     * The pattern uses a fixed US locale, so month abbreviations stay English on any device; times
     * are formatted in the device's default time zone.
     */
    private val dateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US)
    private var context: Context? = null
    private var listener: OnItemClickListener? = null
    private var listData: ArrayList<KeyUser>? = null

    constructor()

    constructor(context: Context?, listData: ArrayList<KeyUser>) {
        this.context = context
        this.listData = listData
    }

    fun setListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return listData!!.size
    }

    /**
     * Forwards the tapped row's item only when a listener is set; otherwise the tap is ignored.
     */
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

            var guestName = item.username
            if (guestName.isNullOrEmpty()) {
                guestName = context!!.resources.getString(R.string.unknown)
            }

            var startDate = item.startDate
            var endDate = item.endDate

            var avatar = item.avatar
            // A missing avatar becomes an empty string, so the same Glide load runs for every row
            // and replaces whatever image a recycled row was showing.
            if(avatar.isNullOrEmpty()) avatar = ""

            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.DATA)
            options
                    .placeholder(R.drawable.ic_guest)
                    .error(R.drawable.ic_guest)
                    .override(ViewUtils.dpToPx(40), ViewUtils.dpToPx(40))
                    .circleCrop()
                    .dontAnimate()

            val viewHolder = holder
            Glide.with(context!!)
                    .load(avatar)
                    .apply(options)
                    .into(viewHolder.getGuestIcon()!!)

            // Every occurrence of vendor_ is removed before display, so vendor_sam becomes sam.
            guestName = guestName!!.replace("vendor_", "")
            viewHolder.getGuestName()!!.text = StringUtils.capitalizeWords(guestName)

            // Missing dates count as 0. A null end date therefore leads to the permanent text
            // below, and a null start date is not treated as master.
            if(startDate==null) startDate = 0
            if(endDate==null) endDate = 0
            AppUtils.log("Endates : " + endDate)
            // a negative start date marks the master key
            if (startDate<0L) {
                viewHolder.getGuestDesc()!!.text = context!!.resources.getString(R.string.ekey_list_master)

            } else {
                // The end date is compared through its decimal string, so only exactly 0 means
                // permanent. Any other value, even 1, goes on to the date checks.
                if (endDate.toString() == "0") {
                    viewHolder.getGuestDesc()!!.text = context!!.resources.getString(R.string.door_permanent)
                } else {
                    // Dates are epoch milliseconds. A start still in the future shows the start
                    // text; otherwise the end date is shown as the till date, since this adapter
                    // has no separate expired state.
                    val sDate = Date()
                    sDate.time = startDate
                    if (sDate.after(Date())) {
                        val sDateStr = dateFormat.format(sDate)
                        viewHolder.getGuestDesc()!!.text = context!!.resources.getString(R.string.ekey_list_start, sDateStr)
                    } else {
                        val eDate = Date()
                        eDate.time = endDate
                        val eDateStr = dateFormat.format(eDate)
                        viewHolder.getGuestDesc()!!.text = context!!.resources.getString(R.string.ekey_list_till, eDateStr)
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
        fun onItemClick(position: Int, item: KeyUser)
    }
}
