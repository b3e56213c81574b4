package app.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes

/**
 * The contract for a Non-MVP class, to follow in specific order by calling each method
 */
interface FragmentContract {

    /**
     * Must be called inside onActivityCreated() function
     */
    fun setListeners()

    /**
     *  Will be called when on resume and update the views accordingly based on UI changes
     */
    fun refreshViews()

    /**
     * Initialise views objects from the inflated view.
     *
     * Called from onCreateView() after the layout is inflated.
     */
    fun onViewCreated(view: View)

    /**
     * Returns layout resource file id based on which view has to be created
     */
    @LayoutRes
    fun getLayoutId(): Int

    /**
     * Called from onCreateView() before the layout is inflated.
     *
     * To start doing all work that do not require Views, set the object from given SavedState param.
     */
    fun initData(savedInstanceState: Bundle?)

    /**
     * Returns the string of fragment's tag
     */
    fun getScreenName(): String

}
