package app.fingerprint

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.lock.core.base.BaseFragment2
import co.sybera.app.R

/**
 * Hosts MainDoorFragment as its first child and pushes later screens onto its child back stack.
 */
class MasterDoorFragment : BaseFragment2() {
    private val backstackKey: String = "BACKSTACK_DOOR"
    private var doorFragment: MainDoorFragment? = null

    override fun getFragmentTag(): String {
        return TAG
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_base_layout
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // If restoreState does not find an existing MainDoorFragment, initView adds a new one.
        this.doorFragment = null
    }

    override fun initView(view: View) {
        if (this.doorFragment == null) {
            val dataMainFragment = MainDoorFragment()
            this.doorFragment = dataMainFragment
            addFragment(R.id.fragment_base_content, dataMainFragment, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun setupData() {

    }

    override fun refreshData() {

    }

    /**
     * Returns false when nothing can be popped, including when the pop throws
     * IllegalStateException, so the caller can handle back itself.
     */
    fun popChildBackStack(): Boolean {
        return if (this.childFragmentManager.backStackEntryCount <= 0) {
            false
        } else try {
            this.childFragmentManager.popBackStackImmediate()
            true
        } catch (e: IllegalStateException) {
            false
        }
    }

    override fun restoreState(bundle: Bundle?) {
        val findFragmentByTag: Fragment? = this.findFragment(MainDoorFragment.getTag())
        if (findFragmentByTag != null && findFragmentByTag is MainDoorFragment) {
            this.doorFragment = findFragmentByTag
        }
    }

    fun pushFragment(baseFragment: BaseFragment2) {
        // Every pushed fragment uses the same back-stack name.
        replaceFragment(R.id.fragment_base_content, this.backstackKey, baseFragment, true)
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
