/*
 * Declares the page lifecycle callbacks that an implementing page must provide.
 */
package app.ui.fragment

interface ActivityContract {

    fun onPageShow()

    fun onPageHide()

    fun getPageId(): Int

    fun onPageRelease()

}
