/*
 * Binds RecordEntry history records to rows built from adapter_history_list_row. Each row gets one
 * styled sentence made from the record's name or description, a status text chosen by code and
 * enabled flag, and its note. Rows are grouped by day: each bind formats the previous record's day
 * with formatDate and shows a header only when it differs, labelled today, yesterday or the plain
 * date. Taps come back from HistoryViewHolder and go to the HistoryListener with the record, and
 * the listener is also told when binding nears the list's end. Context and listData must both be
 * set before any count or bind, because both are dereferenced with !!.
 */
package app.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.lock.model.RecordEntry
import app.ui.holder.HistoryViewHolder
import app.util.ViewUtils
import co.sybera.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class HistoryAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), HistoryViewHolder.HistoryRowListener {
    @JvmField
    var listener : HistoryListener? = null
    var listData : ArrayList<RecordEntry>? = null
    /**
     * Month abbreviation, comma, day and year in US English; this string is both the grouping key
     * compared between neighbouring rows and the plain header text.
     */
    var dateFormat : SimpleDateFormat = SimpleDateFormat("MMM, dd yyyy", Locale.US)
    /**
     * 12-hour clock with an am/pm marker, shown in each row's date view.
     */
    var timeFormat : SimpleDateFormat = SimpleDateFormat("hh : mm a", Locale.US)

    var context : Context? = null

    /**
     * Sets the two fields that the bind and count methods dereference with !!; the no-argument
     * constructor leaves both null.
     */
    constructor(context : Context?, listData : ArrayList<RecordEntry>) : this() {
        this.context = context
        this.listData = listData
    }

    /**
     * Returns the day string for the record at position. A null timestamp is replaced by the
     * current time, so such a record groups under today. Throws if position is outside listData.
     */
    fun formatDate(position: Int) : String {
        var item = listData!![position]

        var timestamp = if (item.timestamp != null) item.timestamp!! else System.currentTimeMillis()
        var d = Date()
        d.time = timestamp
        return dateFormat.format(d)
    }

    fun setListener(listener: HistoryListener) {
        this.listener = listener
    }

    /**
     * Called by a HistoryViewHolder when its row is tapped; passes the record at that position on,
     * and does nothing when no listener is set.
     */
    override fun onRowClick(position: Int) {
        listener?.onItemSelected(position, listData!![position])
    }

    /**
     * Every row uses the same layout, so onCreateViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return listData!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HistoryViewHolder) {
            var item = listData!![position]
            // Null or empty name and note fall back to the unknown string, while an empty
            // description stays empty and selects the name branch below.
            var name = if (item.name.isNullOrEmpty()) context!!.resources.getString(R.string.unknown) else item.name!!
            var description = if (item.description.isNullOrEmpty()) "" else item.description!!
            var note = if (item.note.isNullOrEmpty()) context!!.resources.getString(R.string.unknown) else item.note!!
            // The title field is used as the avatar image URL.
            var iconUrl : String? = item.title
            // A null enabled flag counts as success.
            var success : Boolean = if (item.enabled != null) item.enabled!! else true
            var code : String? = item.code
            var timestamp = if (item.timestamp != null) item.timestamp!! else System.currentTimeMillis()

            // Removes every occurrence of that text from the name, not only a leading one.
            var raw_name : String = name.replace("anargya_","")
            // Rows without a description build the sentence from the name and load an avatar; rows
            // with one use the description as subject and a fixed icon.
            if (description.isNullOrEmpty()) {
                // Code "1" with success uses the open text, and code "11" with success uses the
                // lock text. Any other code, or a failure, falls to the failed texts.
                if ((code == "1") && success) {
                    var text : String = ""
                    text = raw_name + " "
                    var start : Int = 0
                    // end is taken after the trailing space, so for raw_name "Ann" the text is
                    // "Ann ", end is 4, and the bold green span covers the name and its space.
                    var end : Int = text.length
                    text += context!!.resources.getString(R.string.history_success_open) + " "
                    // The note span runs from here to the end of the text.
                    var noteStart : Int = text.length
                    text += note

                    var span = SpannableString(text)
                    span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.green_main)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    start = noteStart
                    end = text.length
                    span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.green_main)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    holder.getRowName()!!.setText(span)
                }
                else if ((code == "11") && success) {
                    var text : String = ""
                    text = raw_name + " "
                    var start : Int = 0
                    var end : Int = text.length
                    text += context!!.resources.getString(R.string.history_success_lock) + " "
                    var noteStart : Int = text.length
                    text += note

                    var span = SpannableString(text)
                    span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.green_main)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    start = noteStart
                    end = text.length
                    span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.green_main)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    holder.getRowName()!!.setText(span)
                }
                else {
                    var text : String = ""
                    text = raw_name + " "
                    var start : Int = 0
                    var end : Int = text.length
                    // Unlike the description branch, this failure sentence leaves out the first
                    // failed text.
                    text += context!!.resources.getString(R.string.history_failed_code2) + " "
                    text += context!!.resources.getString(R.string.history_failed_code3) + " "
                    var noteStart : Int = text.length
                    text += note

                    var span = SpannableString(text)
                    span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.green_main)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    start = noteStart
                    end = text.length
                    span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.green_main)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    holder.getRowName()!!.setText(span)
                }

                // Both branches set the icon, so a recycled holder never keeps the previous
                // record's picture. The image is loaded at 40 dp square and cropped to a circle,
                // and the person icon shows while loading and on error.
                if (iconUrl != null) {
                    Glide.with(context!!)
                            .load(iconUrl!!)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.ic_person)
                            .error(R.drawable.ic_person)
                            .override(ViewUtils.dpToPx(40), ViewUtils.dpToPx(40))
                            .circleCrop()
                            .dontAnimate()
                            .into(holder.getGuestIcon()!!)
                }
                else {
                    holder.getGuestIcon()?.setImageResource(R.drawable.ic_person)
                }
            }
            else {
                if (success) {
                    var text : String = ""
                    text = description + " "
                    var start : Int = 0
                    var end : Int = text.length
                    // Same layout as the name branch, with the success text after the description.
                    text += context!!.resources.getString(R.string.history_success_code) + " "
                    var noteStart : Int = text.length
                    text += note

                    var span = SpannableString(text)
                    span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.green_main)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    start = noteStart
                    end = text.length
                    span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.green_main)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    holder.getRowName()!!.setText(span)
                }
                else {
                    var text : String = ""
                    text = description + " "
                    var start : Int = 0
                    var end : Int = text.length
                    // failed_code1 and failed_code3 get no span and keep the view's own styling.
                    text += context!!.resources.getString(R.string.history_failed_code1) + " "
                    var errorStart : Int = text.length
                    text += context!!.resources.getString(R.string.history_failed_code2) + " "
                    var errorEnd : Int = text.length
                    text += context!!.resources.getString(R.string.history_failed_code3) + " "
                    var noteStart : Int = text.length
                    text += note

                    var span = SpannableString(text)
                    span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.green_main)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    // only the second failure text is shown as an error
                    start = errorStart
                    end = errorEnd
                    span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.red_error)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    span.setSpan(StyleSpan(Typeface.NORMAL), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    start = noteStart
                    end = text.length
                    span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.green_main)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    holder.getRowName()!!.setText(span)
                }

                // Description rows always show the fixed record icon instead of a loaded avatar.
                holder.getGuestIcon()?.setImageResource(R.drawable.ic_history_record)
            }

            // The upper view is hidden on every row.
            holder.getUpperView()!!.visibility = View.GONE

            // The first row has no predecessor, so it compares against itself and showHeader
            // forces its header on.
            var lastPosition = position - 1
            var showHeader = false

            if (lastPosition < 0) {
                lastPosition = 0
                showHeader = true
            }

            var lastDate = formatDate(lastPosition)

            var d = Date()
            d.time = timestamp
            holder.getRowDate()!!.setText(timeFormat.format(d))
            var date = dateFormat.format(d)
            // a row whose day differs from the previous row's gets a date header
            if (!lastDate.equals(date, true) || showHeader) {
                holder.getHeaderLayout()!!.visibility = View.VISIBLE
                // Both calendars are truncated to local midnight, so the difference counts
                // calendar days rather than elapsed hours. For example, a record from 23:00
                // yesterday bound at 01:00 today is two hours old, but the midnights are one day
                // apart. days is then 1 and the header reads yesterday.
                val cal1 = Calendar.getInstance()
                cal1.time = Date()
                cal1[Calendar.HOUR_OF_DAY] = 0
                cal1[Calendar.MINUTE] = 0
                cal1[Calendar.SECOND] = 0
                cal1[Calendar.MILLISECOND] = 0
                val time1 = cal1.time
                val cal2 = Calendar.getInstance()
                d.time = timestamp!!
                cal2.time = d
                cal2[Calendar.HOUR_OF_DAY] = 0
                cal2[Calendar.MINUTE] = 0
                cal2[Calendar.SECOND] = 0
                cal2[Calendar.MILLISECOND] = 0
                val time2 = cal2.time
                val diff = time1.time - time2.time
                // Rounded to whole days, so a midnight gap of 23 or 25 hours across a clock shift
                // still counts as one day. A future date gives a negative count and falls through
                // to the plain date.
                val days = Math.round(diff.toDouble() / TimeUnit.DAYS.toMillis(1))
                when (days) {
                    0L -> {
                        holder.getHeaderText()!!.setText(context!!.resources.getString(R.string.history_today))
                    }
                    1L -> {
                        holder.getHeaderText()!!.setText(context!!.resources.getString(R.string.history_yesterday))
                    }
                    else -> {
                        // Two or more days back, or any future day, shows the same text that
                        // serves as the grouping key.
                        holder.getHeaderText()!!.setText(date)
                    }
                }

            }
            else {
                // Hidden explicitly because a recycled holder may still show the header from an
                // earlier row.
                holder.getHeaderLayout()!!.visibility = View.GONE
            }

        }


        // This check runs for any holder type. With 10 records, binding positions 8 and 9 calls
        // onReachEnd, and it does so again each time those rows are rebound. Lists of two or fewer
        // records never trigger it.
        if ((listData!!.size > 2) && (position >= (listData!!.size - 2))) {
            listener?.onReachEnd()
        }
    }

    /**
     * Every holder registers this adapter as its row listener, so taps come back through
     * onRowClick with the row's position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder : RecyclerView.ViewHolder
        var layout : View = LayoutInflater.from(parent.context).inflate(R.layout.adapter_history_list_row, parent, false)
        holder = HistoryViewHolder(layout)
        (holder as HistoryViewHolder).setRowListener(this)

        return holder
    }

    /**
     * Receives tapped records from onRowClick and the near-end signal from onBindViewHolder.
     */
    interface HistoryListener {
        fun onItemSelected(position : Int, item : RecordEntry)
        fun onReachEnd()
    }
}
