/*
 * Caches the code, type, edit, delete and divider views of one smart card row for an adapter to
 * fill on bind. Taps on the edit and delete buttons go to a SmartcardRowListener along with the
 * row's current adapter position.
 */
package app.ui.holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.sybera.app.R

class SmartcardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val codeText: TextView
    private val typeText: TextView
    private val editButton: ImageView
    private val deleteButton: ImageView
    private val divider: View
    private var listener: SmartcardRowListener? = null

    fun getCodeText(): TextView {
        return codeText
    }

    fun getDeleteButton(): ImageView {
        return deleteButton
    }

    fun getDivider(): View {
        return divider
    }

    fun getEditButton(): ImageView {
        return editButton
    }

    fun getTypeText(): TextView {
        return typeText
    }

    fun setRowListener(listener: SmartcardRowListener) {
        this.listener = listener
    }

    /**
     * The row body is not clickable from here; only the two buttons call into this listener.
     */
    interface SmartcardRowListener {
        fun onDeleteClick(currentPos: Int)
        fun onEditClick(currentPos: Int)
    }

    init {
        itemView.findViewById<View>(R.id.smartcard_list_row_super_header_view)
        val rowLayout = itemView.findViewById<LinearLayout>(R.id.smartcard_list_row_layout)

        codeText = itemView.findViewById(R.id.smartcard_list_row_code)
        typeText = itemView.findViewById(R.id.smartcard_list_row_type)
        editButton = itemView.findViewById(R.id.smartcard_list_row_edit_btn)
        deleteButton = itemView.findViewById(R.id.smartcard_list_row_delete_btn)
        divider = itemView.findViewById(R.id.smartcard_list_row_divider)

        // The listener is read on each tap, so it may be set after construction. Without a
        // listener, taps do nothing, and a row being removed can report NO_POSITION (-1).
        editButton.setOnClickListener { if (listener != null) listener!!.onEditClick(adapterPosition) }
        deleteButton.setOnClickListener { if (listener != null) listener!!.onDeleteClick(adapterPosition) }
    }
}
