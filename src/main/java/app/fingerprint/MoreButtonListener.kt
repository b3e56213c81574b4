/*
 * On click, toggles the drawer of MainActivity.instance; does nothing when that is null.
 */
package app.fingerprint

import android.view.View
import co.sybera.app.activity.MainActivity

object MoreButtonListener : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.instance?.toggleDrawer()
    }
}
