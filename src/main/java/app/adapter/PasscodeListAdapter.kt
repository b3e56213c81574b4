/*
 * Lists passcodes in a RecyclerView. Master rows show a header and only an edit action. Other rows
 * show share and delete actions plus a status line built from their start and end times. Every
 * bind sets header, divider, button visibility and text colour explicitly, because holders are
 * recycled between master and non-master rows. Button taps come back through the holder's row
 * listener and are forwarded, together with the item at that position, to an optional
 * OnPasscodeClickListener. The shared header above the first non-master row appears when the item
 * before it is a master.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.api.PasscodeListResponse.PasscodeItem
import app.ui.holder.PasscodeViewHolder
import app.ui.holder.PasscodeViewHolder.PasscodeRowListener
import app.util.AppUtils
import app.util.StringUtils
import co.sybera.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PasscodeListAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PasscodeRowListener {

    var context: Context? = null
    private var items: ArrayList<PasscodeItem>? = null
    /**
     * With Locale.US the month abbreviations stay in English whatever the device language. This
     * format is used for both the start and the end times.
     */
    var dateFormat: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US)
    private var listener: OnPasscodeClickListener? = null

    constructor(context: Context?, listData: ArrayList<PasscodeItem>) : this() {
        this.context = context
        this.items = listData
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * A null isMaster counts as false. A position outside the list throws an index exception.
     */
    fun isPreviousMaster(pos: Int): Boolean {
        val currentItem = items!![pos]
        return currentItem.isMaster ?: false
    }

    fun setListener(listener: OnPasscodeClickListener) {
        this.listener = listener
    }

    /**
     * Each click callback does nothing without a listener. The position comes from the holder and
     * must still be inside the current list.
     */
    override fun onDeleteClick(position: Int) {
        if (listener != null){
            listener!!.onDeleteClick(position, items!![position])
        }
    }

    override fun onEditClick(position: Int) {
        if (listener != null){
            listener!!.onEditClick(position, items!![position])
        }
    }

    override fun onShareClick(position: Int) {
        if (listener != null){
            listener!!.onShareClick(position, items!![position])
        }
    }

    override fun getItemCount(): Int {

        return items!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is PasscodeViewHolder) {

            val currentItem = items!![position]
            // With a label "Front" and code "1234" the text is "Front (1234)". Without a label it
            // is the bare code, and if that is also missing it is the unknown string.
            var codeName = currentItem.keyboardPwd
            if (currentItem.labelPasscode != null){
                codeName = "${currentItem.labelPasscode} (${currentItem.keyboardPwd})"

            }
            if (codeName.isNullOrEmpty()){
                codeName = context!!.resources.getString(R.string.unknown)
            }
            holder.getCodeText()!!.text = StringUtils.capitalizeWords(codeName)

            // Master rows always show the header with the master title and hide the status text.
            // Share is made INVISIBLE, so it still takes up space, while delete is GONE.
            if (currentItem.isMaster == true){
                holder.getSuperHeaderView()!!.visibility = View.VISIBLE
                holder.getHeaderLayout()!!.visibility = View.VISIBLE
                holder.getHeaderText()!!.text = context!!.resources.getString(R.string.passcode_master)
                holder.getTypeText()!!.visibility = View.GONE
                holder.getEditButton()!!.visibility = View.VISIBLE
                holder.getShareButton()!!.visibility = View.INVISIBLE
                holder.getDeleteButton()!!.visibility = View.GONE
                holder.getDivider()!!.visibility = View.GONE

            }else{
                // A reused master row hides the super header and shows the type text again.
                holder.getSuperHeaderView()!!.visibility = View.GONE
                holder.getTypeText()!!.visibility = View.VISIBLE
                holder.getEditButton()!!.visibility = View.GONE
                holder.getShareButton()!!.visibility = View.VISIBLE
                holder.getDeleteButton()!!.visibility = View.VISIBLE
                // A missing end time becomes 0, which falls outside the range below and shows the
                // permanent text.
                val endDate = currentItem.endDate ?: 0L

                // Only end times strictly between 1 and this upper bound count as time-limited.
                // Zero, one, or anything at or past the bound shows the permanent text.
                if (endDate > 1L && endDate < 9999999999000L) {
                    val now = AppUtils.currentTimeMillis()
                    // end date already passed
                    if (2L <= endDate && now > endDate) {
                        holder.getShareButton()!!.visibility = View.INVISIBLE
                        holder.getTypeText()!!.setTextColor(
                            ContextCompat.getColor(
                                context!!,
                                R.color.red_error
                            )
                        )
                        holder.getTypeText()!!.text = context!!.resources.getString(R.string.passcode_expired);
                    } else {
                        // A missing start time becomes 0, which is never after the current time,
                        // so such rows show the end time.
                        val start = currentItem.startDate ?: 0L
                        var startDate = Date()
                        startDate.time = start
                        // A future start shows "start" with the start time. Otherwise the row
                        // shows "till" with the end time, and the colour goes back to gray in case
                        // a recycled row was red.
                        if (startDate.after(Date())){
                            val stringStartDate = dateFormat.format(startDate)
                            holder.getTypeText()!!.setTextColor(
                                ContextCompat.getColor(
                                    context!!,
                                    R.color.gray_text
                                )
                            )
                            holder.getTypeText()!!.text = context!!.resources.getString(R.string.ekey_list_start, stringStartDate);
                        }else {
                            val endDateTime = Date()
                            endDateTime.time = endDate
                            val endDateString = dateFormat.format(endDateTime)
                            holder.getTypeText()!!.setTextColor(
                                ContextCompat.getColor(
                                    context!!,
                                    R.color.gray_text
                                )
                            )
                            holder.getTypeText()!!.text =
                                context!!.resources.getString(R.string.ekey_list_till, endDateString);
                        }
                    }
                } else {
                    holder.getTypeText()!!.setTextColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.gray_text
                        )
                    )

                    holder.getTypeText()!!.text = context!!.resources.getString(R.string.door_permanent);
                }
                // The previous index is clamped at 0, so row 0 checks itself and, being non-master
                // here, gets no header. For the items master, A, B: A sees a master before it and
                // shows the share header, while B sees A and hides it.
                if (isPreviousMaster(if (position - 1 < 0) 0 else position - 1)){
                    holder.getHeaderLayout()!!.visibility = View.VISIBLE
                    holder.getHeaderText()!!.text = context!!.resources.getString(R.string.passcode_share)
                }else{
                    holder.getHeaderLayout()!!.visibility = View.GONE
                }
                // The last row hides its divider and every other non-master row shows it, which
                // resets recycled holders.
                if (position == items!!.size-1){
                    holder.getDivider()!!.visibility = View.GONE
                }else{
                    holder.getDivider()!!.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val inflate: View =
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.adapter_passcode_list_row, viewGroup, false)
        val holder = PasscodeViewHolder(inflate)
        // Registering this adapter is what lets the delete, edit and share taps reach the
        // callbacks above.
        holder.setRowListener(this)
        return holder
    }

    /**
     * Each call receives the tapped position together with the item that was at that position when
     * the tap was handled.
     */
    interface OnPasscodeClickListener {
        fun onShareClick(position: Int, item: PasscodeItem)
        fun onDeleteClick(position: Int, item: PasscodeItem)
        fun onEditClick(position: Int, item: PasscodeItem)
    }
}
