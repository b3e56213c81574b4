/*
 * Shows a list of FileAttachment entries as contact rows in a RecyclerView, each with a
 * capitalized name, a round icon and a letter header that starts each run of names with the same
 * first letter. onCreateViewHolder inflates a row and registers the adapter as its row listener,
 * so taps come back through onContactClick, which looks up the item and passes position and item
 * to the OnItemClickListener given to setListener. onBindViewHolder fills the name, loads or
 * resets the icon, and asks firstLetter for the previous row's letter to decide whether this row
 * shows a header. Every list method dereferences listData and context with !!, so the adapter
 * needs the two-argument constructor; the no-argument one leaves both null.
 */
package app.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.lock.model.FileAttachment
import app.ui.holder.ContactViewHolder
import app.util.StringUtils
import app.util.ViewUtils
import co.sybera.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.util.Locale

class ContactListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, ContactViewHolder.ContactRowListener {
    private var context: Context? = null
    private var listener: OnItemClickListener? = null
    /**
     * Holds the caller's list by reference, not a copy, and RecyclerView positions index straight
     * into it. Headers group names only when this list already arrives ordered by name, because
     * the adapter never sorts it.
     */
    private var listData: ArrayList<FileAttachment>? = null

    constructor()

    constructor(context: Context?, listData: ArrayList<FileAttachment>) {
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
     * Called by the row holder with its position. With no listener set the tap is dropped, and the
     * position must still be a valid index or the lookup throws.
     */
    override fun onContactClick(i: Int) {
        if (listener != null) {
            val item = listData!![i]
            listener!!.onItemClick(i, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_contact_list_row, parent, false)
        val viewHolder: RecyclerView.ViewHolder = ContactViewHolder(view)
        (viewHolder as ContactViewHolder).setRowListener(this)
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        if (holder is ContactViewHolder) {
            val item = listData!![i]

            var contactName = item.title
            val icon: Uri? = item.uri
            // Null and empty titles both fall back to the unknown string; firstLetter applies the
            // same fallback, so a neighbouring row is compared in the same way.
            if (contactName.isNullOrEmpty()) {
                contactName = context!!.resources.getString(R.string.unknown)
            }

            val viewHolder = holder

            viewHolder.getRowName()!!.text = StringUtils.capitalizeWords(contactName)

            // Without a uri any load still running for the row is cancelled and the icon is set
            // directly, so a recycled row never gets the previous contact's image.
            if (icon != null) {
                // The icon is decoded at 40dp square, converted to pixels, cropped to a circle and
                // shown without animation, with ic_guest as both placeholder and error image; the
                // DATA strategy caches the fetched source data on disk.
                val options = RequestOptions()
                options.diskCacheStrategy(DiskCacheStrategy.DATA)
                options
                        .placeholder(R.drawable.ic_guest)
                        .error(R.drawable.ic_guest)
                        .override(ViewUtils.dpToPx(40), ViewUtils.dpToPx(40))
                        .circleCrop()
                        .dontAnimate()
                Glide.with(context!!)
                        .load(icon)
                        .apply(options)
                        .into(viewHolder.getGuestIcon()!!)
            } else {
                Glide.with(context!!).clear(viewHolder.getGuestIcon()!!)
                viewHolder.getGuestIcon()?.setImageResource(R.drawable.ic_guest)
            }

            // Only position 0 shows the list text; every later row hides it. Both branches are
            // needed because a recycled holder keeps whatever visibility it had last.
            if (i <= 0) {
                viewHolder.getListText()!!.visibility = View.VISIBLE
            } else {
                viewHolder.getListText()!!.visibility = View.GONE
            }

            // a letter header opens each group of names sharing the same first letter
            var showHeader = false
            // The row is compared with the one just before it. At position 0 there is none, so the
            // index is clamped to 0 and the header is forced on.
            var prevWord = i - 1

            if (prevWord < 0) {
                prevWord = 0
                showHeader = true
            }

            // Uppercased with the device locale, the same way firstLetter does. For example, Anna
            // after Adam gives A and A, so no header is shown, while Ben after Anna gives B
            // against A, so the B header appears.
            val currentHeader = contactName!!.substring(0, 1).toUpperCase(Locale.getDefault())

            if (!currentHeader.equals(firstLetter(prevWord), ignoreCase = true)) {
                showHeader = true
            }

            // Visibility is set in both branches so a recycled row does not keep a header from an
            // earlier position.
            if (showHeader) {
                viewHolder.getHeaderLayout()!!.visibility = View.VISIBLE
                viewHolder.getHeaderText()!!.text = currentHeader

            } else {
                viewHolder.getHeaderLayout()!!.visibility = View.GONE
            }
        }
    }

    /**
     * There is only one row layout, so every position reports type 0, matching the single holder
     * type that onCreateViewHolder builds.
     */
    override fun getItemViewType(i: Int): Int {
        return 0
    }

    /**
     * Returns the uppercased first character of the title at position, or of the unknown string
     * when the title is null or empty. Position must be a valid index into listData.
     */
    fun firstLetter(position: Int): String {
        val item = listData!![position]
        var name = item.title
        if (name == null || name.isEmpty()) {
            name = context!!.resources.getString(R.string.unknown)
        }
        return name!!.substring(0, 1).toUpperCase(Locale.getDefault())
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: FileAttachment)
    }
}
