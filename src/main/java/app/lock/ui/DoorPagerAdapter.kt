/*
 * Shows one DoorFragment page per door in a list of StringBundle entries, using each door's
 * description as its address and identity. getItem hands that description to a new fragment,
 * getItemPosition finds an existing fragment's door again by comparing it, and getItemId hashes
 * it, so a page stays with its door when the list is reordered. getTabView builds the matching tab
 * header from the door's name, value and label. The list is held by reference, so the caller's
 * edits reach getCount and getDoor once the pager is told the data changed.
 */
package app.lock.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.fingerprint.DoorFragment
import app.lock.model.StringBundle
import co.sybera.app.App
import co.sybera.app.R
import com.bumptech.glide.Glide

class DoorPagerAdapter(context: Context, fm: FragmentManager, doors: ArrayList<StringBundle>) : FragmentPagerAdapter(fm,
    BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {
    private var context: Context? = null
    private var doorData: ArrayList<StringBundle> = ArrayList()
    private val inflater: LayoutInflater

    init {
        this.doorData = doors
        this.context = context

        inflater = LayoutInflater.from(context) // caching the LayoutInflater
    }

    /**
     * Every door needs a non-null description, or the !! throws.
     */
    override fun getItem(position: Int): Fragment {
        val f = DoorFragment()

        f.setDoorAddress(getDoor(position).description!!)

        return f
    }

    /**
     * Runs a linear search for the first door whose description equals the fragment's address. For
     * doors A, B, C and a fragment holding B, this returns 1 and calls loadKey so the kept page
     * refreshes. An address no longer in the list yields POSITION_NONE, and the pager drops that
     * page. Every fragment passed in must be a DoorFragment, or the cast throws.
     */
    override fun getItemPosition(fragment: Any): Int {
        var index = POSITION_NONE
        val df = fragment as DoorFragment
        val address = df.getDoorAddress()

        for (i in doorData.indices) {
            val item = doorData[i]
            val doorAddress = item.description

            if (doorAddress == address) {
                index = i
                break
            }
        }

        if (index >= 0) {
            df.loadKey()
        } else {
            index = POSITION_NONE // Remove
        }

        return index
    }

    /**
     * Keys each page by its door's address, as getItemPosition does, so a rebuilt or reordered
     * adapter finds each door's own fragment again.
     */
    override fun getItemId(position: Int): Long {
        // Two doors with equal descriptions share an id, and a null description hashes to 0.
        return getDoor(position).description.hashCode().toLong()
    }

    override fun getCount(): Int {
        return doorData.size
    }

    fun getTabView(position: Int, convertView: View?, selected: Boolean): View {
        var view = convertView

        if (view == null) {
            val c = App.sessionController.appContext
            view = LayoutInflater.from(c).inflate(R.layout.tab_door_layout, null)
        }

        val btnLayout = view!!.findViewById<View>(R.id.tab_door_button) as FrameLayout

        val tabNames = view.findViewById<View>(R.id.tab_door_name) as TextView
        val tabSubtitle = view.findViewById<View>(R.id.tab_door_subtitle) as TextView

        val tabIcon = view.findViewById<View>(R.id.tab_door_image_icon) as ImageView
        val tabBg = view.findViewById<View>(R.id.tab_door_selected_layout)


        val door: StringBundle = getDoor(position)
        tabNames.text = door.name
        tabSubtitle.text = door.value

        when (door.label) {
            // Icons
            "SN149" -> Glide.with(context!!).load(R.drawable.ic_lock_green).into(tabIcon)
            "SN158" -> Glide.with(context!!).load(R.drawable.ic_lock_green).into(tabIcon)
            else -> {
            }
        }

        if (selected) {
            tabBg.visibility = View.GONE
            btnLayout.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
            tabNames.setTextColor(ContextCompat.getColor(context!!, R.color.green_main))
        } else {
            tabBg.visibility = View.VISIBLE
            btnLayout.setBackgroundColor(ContextCompat.getColor(context!!, R.color.gray_header2))
            tabNames.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
        }

        return view
    }

    fun getDoor(index: Int): StringBundle {
        return doorData[index]
    }
}
