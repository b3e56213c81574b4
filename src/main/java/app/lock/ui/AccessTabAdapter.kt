/*
 * Feeds a ViewPager2 two pages built from the same address string and draws their tab headers.
 * Position drives everything: createFragment, getTabTitle and the count from getItemCount agree
 * that 0 is the data-key list and 1 is the passcode list. Each new fragment receives the address
 * stored at construction. getTabView turns a position and a selected flag into a titled, coloured
 * tab view.
 */
package app.lock.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.ui.fragment.BaseFragment2
import app.fingerprint.DataKeyListFragment
import app.fingerprint.PasscodeListFragment
import co.sybera.app.App
import co.sybera.app.R

class AccessTabAdapter(context: Context, fm: FragmentManager, lifecycle: Lifecycle, address: String) : FragmentStateAdapter(fm, lifecycle)  {
    private var context: Context? = null
    private var address: String? = null
    private val inflater: LayoutInflater

    init {
        this.context = context
        this.address = address

        inflater = LayoutInflater.from(context) // caching the LayoutInflater
    }

    /**
     * FragmentStateAdapter asks only for positions below getItemCount, so with a count of two only
     * 0 and 1 reach here. The address arrives non-null from the constructor, so the address!!
     * reads hold.
     */
    override fun createFragment(position: Int): Fragment {
        var f: BaseFragment2

        when (position) {
            0 -> {
                f = DataKeyListFragment()
                f.setAddress(address!!)
            }
            1 -> {
                f = PasscodeListFragment()
                f.setAddress(address!!)
            }
            else -> {
                f = PasscodeListFragment()
                f.setAddress(address!!)
            }
        }

        return f
    }
    override fun getItemCount(): Int {
        return 2
    }

    fun getTabView(position: Int, convertView: View?, selected: Boolean): View {
        var selectedView = convertView

        if (selectedView == null) {
            val c = App.sessionController.appContext
            selectedView = LayoutInflater.from(c).inflate(R.layout.view_tab, null)
        }

        val textView = selectedView!!.findViewById<View>(R.id.view_tab_text) as TextView
        textView.text = getTabTitle(position)

        // Only the text colour marks selection, so callers re-run this on each selection change to
        // recolour both tabs.
        if (selected) {
            textView.setTextColor(ContextCompat.getColor(context!!, R.color.black))
        } else {
            textView.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
        }

        return selectedView
    }

    fun getTabTitle(position: Int): CharSequence {
        when (position) {
            0 -> return "EKey"
            1 -> return "PassCode"
        }
        return context!!.resources.getString(R.string.unknown)
    }
}
