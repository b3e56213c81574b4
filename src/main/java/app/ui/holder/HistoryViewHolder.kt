/*
 * Caches the views of one history row, including a section header and an upper view. An adapter
 * can then show or hide the header and fill the name, date and guest icon on bind. Taps on the row
 * area reach a HistoryRowListener along with the holder's current adapter position.
 */
package app.ui.holder

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.sybera.app.R

class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val upperView: View
    private val headerLayout: FrameLayout
    private val headerText: TextView
    private val rowName: TextView
    private val rowDate: TextView
    private val guestIcon: ImageView
    private val rowLayout: LinearLayout
    private var listener: HistoryRowListener? = null

    fun getRowDate(): TextView {
        return rowDate
    }

    fun getHeaderLayout(): FrameLayout {
        return headerLayout
    }

    fun getHeaderText(): TextView {
        return headerText
    }

    fun getRowName(): TextView {
        return rowName
    }

    fun getGuestIcon(): ImageView {
        return guestIcon
    }

    fun getUpperView(): View {
        return upperView
    }

    fun setRowListener(listener: HistoryRowListener) {
        this.listener = listener
    }

    interface HistoryRowListener {
        fun onRowClick(currentPos: Int)
    }

    init {
        upperView = itemView.findViewById(R.id.history_list_upper_view)

        headerLayout = itemView.findViewById(R.id.history_header_layout)
        headerText = itemView.findViewById(R.id.history_header_text)

        rowLayout = itemView.findViewById(R.id.history_row_layout)
        rowName = itemView.findViewById(R.id.history_row_name)
        rowDate = itemView.findViewById(R.id.history_row_date)

        guestIcon = itemView.findViewById(R.id.history_row_guest_icon)

        // The listener is looked up at tap time, so setRowListener can follow construction.
        // Without a listener a tap is ignored, and a row being removed can report NO_POSITION
        // (-1).
        rowLayout.setOnClickListener { if (listener != null) listener!!.onRowClick(adapterPosition) }
    }
}
