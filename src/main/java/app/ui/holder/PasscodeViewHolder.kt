/*
 * Caches every view of one passcode row, from the super header and section header down to the
 * code, type and divider, and hands them to an adapter through getters. The edit, share and delete
 * buttons each report to the matching method of a PasscodeRowListener along with the row's current
 * adapter position. One listener can therefore serve every row and work out from that index which
 * entry was hit.
 */
package app.ui.holder

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.sybera.app.R

class PasscodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val superHeaderView: View
    private val headerLayout: FrameLayout
    private val headerText: TextView
    private val codeText: TextView
    private val typeText: TextView
    private val editButton: ImageView
    private val shareButton: ImageView
    private val deleteButton: ImageView
    private val divider: View
    private var listener: PasscodeRowListener? = null

    fun getSuperHeaderView(): View {
        return superHeaderView
    }

    fun getHeaderLayout(): FrameLayout {
        return headerLayout
    }

    fun getHeaderText(): TextView {
        return headerText
    }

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

    fun getShareButton(): ImageView {
        return shareButton
    }

    fun getTypeText(): TextView {
        return typeText
    }

    fun setRowListener(listener: PasscodeRowListener) {
        this.listener = listener
    }

    /**
     * Only the three buttons report taps; the row itself has no click handler in this holder.
     */
    interface PasscodeRowListener {
        fun onDeleteClick(currentPos: Int)
        fun onEditClick(currentPos: Int)
        fun onShareClick(currentPos: Int)
    }

    init {
        superHeaderView = itemView.findViewById(R.id.passcode_list_row_super_header_view)

        headerLayout = itemView.findViewById(R.id.passcode_list_row_header_layout)
        headerText = itemView.findViewById(R.id.passcode_list_row_header_text)

        codeText = itemView.findViewById(R.id.passcode_list_row_code)
        typeText = itemView.findViewById(R.id.passcode_list_row_type)
        editButton = itemView.findViewById(R.id.passcode_list_row_edit_btn)
        shareButton = itemView.findViewById(R.id.passcode_list_row_share_btn)
        deleteButton = itemView.findViewById(R.id.passcode_list_row_delete_btn)
        divider = itemView.findViewById(R.id.passcode_list_row_divider)

        // All three lambdas read the listener at tap time, so setRowListener can come after init.
        // With no listener set, taps are dropped, and a row being removed can report NO_POSITION
        // (-1).
        editButton.setOnClickListener { if (listener != null) listener!!.onEditClick(adapterPosition) }
        shareButton.setOnClickListener { if (listener != null) listener!!.onShareClick(adapterPosition) }
        deleteButton.setOnClickListener { if (listener != null) listener!!.onDeleteClick(adapterPosition) }
    }
}
