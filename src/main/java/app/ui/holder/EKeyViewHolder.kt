/*
 * Caches the layout, guest name, description and icon views of one e-key row. Taps on the row go
 * to an optional EKeyRowListener along with the row's current adapter position.
 */
package app.ui.holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.sybera.app.R

class EKeyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val rowLayout: LinearLayout
    private val guestName: TextView
    private val guestDesc: TextView
    private val guestIcon: ImageView
    private var listener: EKeyRowListener? = null

    fun getGuestIcon(): ImageView {
        return guestIcon
    }

    fun getGuestName(): TextView {
        return guestName
    }

    fun getGuestDesc(): TextView {
        return guestDesc
    }

    fun setRowListener(listener: EKeyRowListener) {
        this.listener = listener
    }

    interface EKeyRowListener {
        fun onRowClick(currentPos: Int)
    }

    init {
        rowLayout = itemView.findViewById(R.id.ekey_row_layout)
        guestName = itemView.findViewById(R.id.ekey_row_guest_name)
        guestDesc = itemView.findViewById(R.id.ekey_row_guest_desc)
        guestIcon = itemView.findViewById(R.id.ekey_row_guest_icon)

        // A tap is ignored until setRowListener is called. The position is read on each tap, so it
        // follows moves in the list.
        rowLayout.setOnClickListener { if (listener != null) listener!!.onRowClick(adapterPosition) }
    }
}
