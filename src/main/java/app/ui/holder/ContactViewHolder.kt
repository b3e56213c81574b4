/*
 * Holds the subviews of one contact row, looked up once in init, and hands them out through
 * getters so an adapter can fill the header, name, guest icon and list text on each bind. Taps on
 * the row area go to a ContactRowListener along with the holder's current adapter position.
 */
package app.ui.holder

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.sybera.app.R

class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val listText: TextView
    private var listener: ContactRowListener? = null
    private val rowName: TextView
    private val headerText: TextView
    private val headerLayout: FrameLayout
    private val guestIcon: ImageView
    private val rowLayout: LinearLayout

    interface ContactRowListener {
        fun onContactClick(currentPos: Int)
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

    fun getListText(): TextView {
        return listText
    }

    fun setRowListener(listener: ContactRowListener) {
        this.listener = listener
    }

    init {
        listText = itemView.findViewById(R.id.contact_list_text)

        headerLayout = itemView.findViewById(R.id.contact_header_layout)
        headerText = itemView.findViewById(R.id.contact_header_text)

        rowLayout = itemView.findViewById(R.id.contact_row_layout)
        rowName = itemView.findViewById(R.id.contact_row_name)

        guestIcon = itemView.findViewById(R.id.contact_row_guest_icon)

        // The listener is read at tap time, so setRowListener may come after construction. With no
        // listener set, a tap does nothing, and a row being removed can report NO_POSITION (-1).
        rowLayout.setOnClickListener { if (listener != null) listener!!.onContactClick(adapterPosition) }
    }
}
