package app.core.common;

import co.sybera.app.R;

/**
 * Attribute sets of the app's own views, declared in res/values/attrs_views.xml.
 */
public final class Styleables {

    /** ScrimInsetLayout: index 0 is insetForeground, the drawable painted over the insets. */
    public static final int[] ScrimInsetsViews = R.styleable.ScrimInsetsView;

    private Styleables() {
    }
}
