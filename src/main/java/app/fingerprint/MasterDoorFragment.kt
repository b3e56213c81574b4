/*
 * Hosts a MainDoorFragment as the base child of the shared layout's content container and lets
 * callers stack further fragments into that same container. The child is reused when initData
 * finds one among the children and is otherwise created in onViewCreated; popChildBackStack
 * unwinds what pushFragment added.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.ui.fragment.BaseFragment2
import co.sybera.app.R

class MasterDoorFragment : BaseFragment2() {
    private val backstackKey: String = "BACKSTACK_DOOR"
    private var doorFragment: MainDoorFragment? = null

    override fun getScreenName(): String {
        return TAG
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_base_layout
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // If initData does not find an existing MainDoorFragment, onViewCreated adds a new one.
        this.doorFragment = null
    }

    override fun onViewCreated(view: View) {
        if (this.doorFragment == null) {
            val dataMainFragment = MainDoorFragment()
            this.doorFragment = dataMainFragment
            // The base child goes in with false, while pushFragment passes true for every screen
            // stacked on top of it.
            replaceFragment(R.id.fragment_base_content, dataMainFragment, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun setListeners() {

    }

    override fun refreshViews() {

    }

    fun popChildBackStack(): Boolean {
        // With an empty child back stack this returns false without calling the manager; true
        // means popBackStackImmediate ran without throwing.
        return if (this.childFragmentManager.backStackEntryCount <= 0) {
            false
        } else try {
            this.childFragmentManager.popBackStackImmediate()
            true
        } catch (e: IllegalStateException) {
            false
        }
    }

    override fun initData(bundle: Bundle?) {
        val fragment: Fragment? = this.findChildFragment(MainDoorFragment.TAG)
        if (fragment != null && fragment is MainDoorFragment) {
            this.doorFragment = fragment
        }
    }

    fun pushFragment(baseFragment: BaseFragment2) {
        replaceFragmentWithTag(R.id.fragment_base_content, this.backstackKey, baseFragment, true)
    }

    companion object {
        @JvmStatic
        private var TAG: String = "MasterDoorFragment"

        @JvmName("getTag1")
        fun getTag(): String {
            return TAG
        }
    }
}
