/*
 * Shows the hub mode screen. It registers itself as the main activity's back listener and attaches
 * the two shared button listeners: the more button toggles the drawer and the add button shows a
 * toast. It also writes the stored hub ID into a label. initData and onActivityCreated set
 * hubIdShown to false, and the next refreshViews fills the label and sets the flag to true, so
 * later refreshes skip the preference read.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.lock.ViewIds.hub_mode_id
import app.lock.ViewIds.hub_more_btn
import app.lock.ViewIds.hub_notif_add_btn
import app.ui.fragment.BaseFragment2
import app.util.PrefsUtils
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.view.TextViewNavigationBold

class HubModeFragment : BaseFragment2(), View.OnClickListener, MainActivity.BackPressListener
{

    companion object
    {
        // Returned by getScreenName; since it is a mutable companion var, changing it renames the
        // screen for every instance.
        var hubModeTag = "HubModeFragments"
    }

    // Back-stack name that showFragment passes to replaceFragmentWithTag.
    private val backStackTag = "BACK_STACK_DOOR"

    // Stays null until initData or onActivityCreated sets it to false. While null, refreshViews
    // writes nothing, because the check below is for false only.
    private var hubIdShown: Boolean? = null

    // Calls requireView, so this must run after the view exists. The two listeners are shared
    // singletons, not per-fragment objects.
    override fun setListeners() {
        val baseActivity = MainActivity.instance
        baseActivity?.setBackListener(this)
        requireView().findViewById<ImageView>(hub_more_btn).setOnClickListener(HubMoreClickListener.instance)
        requireView().findViewById<ImageView>(hub_notif_add_btn).setOnClickListener(NotifAddClickListener.instance)
    }

    override fun refreshViews() {
        if (hubIdShown == false) {
            hubIdShown = true

            //Show hub ID
            val id = PrefsUtils.getStringPref(context, "hub_id")
            val footer = "Hub ID = $id"
            requireView().findViewById<TextViewNavigationBold>(hub_mode_id).text = footer
        }
    }

    override fun onViewCreated(view: View) {

    }

    // Puts the given fragment into the activity's fragment_base_content container under
    // backStackTag.
    fun showFragment(fragment: BaseFragment2) {
        replaceFragmentWithTag(R.id.fragment_base_content, backStackTag, fragment, true)
    }

    override fun initData(savedInstanceState: Bundle?) {
        hubIdShown = false
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hub_mode_layout;
    }

    override fun getScreenName(): String {
        return hubModeTag
    }

    // Reached through the back listener registered in setListeners; it does nothing here.
    override fun handleBackPressed() {

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reset so that the next refreshViews rewrites the label into the newly created view.
        hubIdShown = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(view: View?) {

    }
}
