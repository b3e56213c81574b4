/*
 * A text view in a bundled font that can compute a version string, prefixed with v, from AppUtils.
 * Both shorter constructors delegate to the three-argument one, so every instance gets the font
 * and starts hidden.
 */
package co.sybera.app.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.util.AppUtils
import java.util.Locale

class VersionTextView : AppCompatTextView {
    var version = ""
        private set

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        typeface = Typeface.createFromAsset(getContext().assets, "monsterrats_regular.otf")
        updateVersion()
        version = ""
        visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    fun updateVersion() {
        if (isInEditMode) {
            version = "App Version"

            return
        }
        val currentVersion = AppUtils.instance.appVersion

        // Adds v only when the version does not already start with v or V: 2.1 becomes v2.1, while
        // V2.1 stays as it is.
        val versionPrefix = if (!currentVersion.lowercase(Locale.getDefault()).startsWith("v")) {
            "v"
        } else ""
        version = versionPrefix
        version += AppUtils.instance.appVersion
    }
}
