/*
 * Shared click listener that only shows a toast, through AppUtils, saying the feature is still
 * pending.
 */
package app.fingerprint

import android.view.View
import app.util.AppUtils

class NotifAddClickListener: View.OnClickListener {
    companion object {
        val instance: NotifAddClickListener = NotifAddClickListener()
    }

    override fun onClick(view: View?) {
        AppUtils.instance.showToast("Pending development - you can later use this to give other user to this hub")
    }
}
