/*
 * Hosts a single GeneralSettingFragment in the shared base layout's content container. It reuses
 * the child that initData finds under GeneralSettingFragment.getFragmentName() and otherwise
 * creates one in onViewCreated; unlike MasterDoorFragment, it offers no way to stack or pop
 * further screens.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.ui.fragment.BaseFragment2
import co.sybera.app.R

class MasterSettingFragment : BaseFragment2() {

    private var settingFragment: GeneralSettingFragment? = null

    override fun getScreenName(): String {
        return TAG
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_base_layout
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Cleared so that onViewCreated adds a new child unless initData reattaches an existing
        // one.
        settingFragment = null
    }

    override fun onViewCreated(view: View) {
        if (this.settingFragment == null) {
            val generalSettingFragment = GeneralSettingFragment()
            this.settingFragment = generalSettingFragment
            replaceFragment(R.id.fragment_base_content, generalSettingFragment, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun setListeners() {

    }

    override fun refreshViews() {

    }

    override fun initData(bundle: Bundle?) {
        // A fragment found under this name is kept only if it is a GeneralSettingFragment.
        // Otherwise the field keeps its value, which is null after onCreate, and onViewCreated
        // adds a fresh child.
        val findFragmentByTag: Fragment? = this.findChildFragment(GeneralSettingFragment.getFragmentName())
        if (findFragmentByTag != null && findFragmentByTag is GeneralSettingFragment) {
            this.settingFragment = findFragmentByTag
        }
    }

    companion object {
        @JvmStatic
        private var TAG: String = "MasterSettingFragment"

        fun getTag(): String {
            return TAG
        }
    }
}
