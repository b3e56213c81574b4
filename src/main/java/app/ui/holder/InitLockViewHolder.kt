/*
 * Caches the name label, bluetooth status icon and row layout of one lock entry. Taps on the row
 * go to an InitLockRowListener along with the current adapter position.
 */
package app.ui.holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.sybera.app.R

class InitLockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val lockName: TextView
    private val rowLayout: LinearLayout
    private val bluetoothIcon: ImageView
    private var listener: InitLockRowListener? = null

    fun getBluetoothIcon(): ImageView {
        return bluetoothIcon
    }

    fun getLockName(): TextView {
        return lockName
    }

    fun setRowListener(listener: InitLockRowListener) {
        this.listener = listener
    }

    interface InitLockRowListener {
        fun onRowClick(currentPos: Int)
    }

    init {
        lockName = itemView.findViewById(R.id.init_lock_row_lock_name)
        bluetoothIcon = itemView.findViewById(R.id.init_lock_row_bluetooth_status_icon)
        rowLayout = itemView.findViewById(R.id.init_lock_row_layout)

        // With no listener set, taps are ignored. The position is read on each tap, not at bind
        // time.
        rowLayout.setOnClickListener { if (listener != null) listener!!.onRowClick(adapterPosition) }
    }
}
