package app.fingerprint

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.lock.core.base.BaseFragment2
import co.sybera.app.R

/**
 * Hosts a single GeneralSettingFragment as its child.
 */
class MasterSettingFragment : BaseFragment2() {

    private var settingFragment: GeneralSettingFragment? = null

    override fun getFragmentTag(): String {
        return TAG
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_base_layout
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Cleared so that initView adds a new child unless restoreState reattaches an existing
        // one.
        settingFragment = null
    }

    override fun initView(view: View) {
        if (this.settingFragment == null) {
            val generalSettingFragment = GeneralSettingFragment()
            this.settingFragment = generalSettingFragment
            addFragment(R.id.fragment_base_content, generalSettingFragment, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun setupData() {

    }

    override fun refreshData() {

    }

    override fun restoreState(bundle: Bundle?) {
        // Reuses the child the fragment manager already holds after recreation, so a second
        // GeneralSettingFragment is not added.
        val findFragmentByTag: Fragment? = this.findFragment(GeneralSettingFragment.getTag())
        if (findFragmentByTag != null && findFragmentByTag is GeneralSettingFragment) {
            this.settingFragment = findFragmentByTag as GeneralSettingFragment
        }
    }

    companion object {
        @JvmStatic
        private var TAG: String = "MasterSettingFragment"

        @JvmName("getTag1")
        fun getTag(): String {
            return TAG
        }
    }
}
