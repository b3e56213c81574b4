/*
 * Shared click listener that toggles the main activity's drawer, and does nothing while
 * MainActivity.instance is null.
 */
package app.fingerprint

import android.view.View
import co.sybera.app.activity.MainActivity

class HubMoreClickListener: View.OnClickListener {

    companion object {
        val instance: HubMoreClickListener = HubMoreClickListener()
    }

    override fun onClick(view: View?) {
        val baseActivity = MainActivity.instance
        baseActivity?.toggleDrawer()
    }

}
