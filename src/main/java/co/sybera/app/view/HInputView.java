/*
 * An abstract LinearLayout that subclasses fill with their own views. It only holds the change
 * listener and makes the layout vertical when the XML gives no orientation; getValue is the one
 * thing subclasses must supply.
 */
package co.sybera.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the labelled form inputs. Subclasses inflate their own content and give their value as
 * text; inputListener, when set, is told of each change.
 */
public abstract class HInputView extends LinearLayout {

    public OnInputChangedListener inputListener;

    public interface OnInputChangedListener {
        void onInputChanged(HInputView view, String name, String value);
    }

    public HInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Label, field and error row stack vertically unless the layout says otherwise.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
            setOrientation(VERTICAL);
        }
    }

    public abstract String getValue();
}
