/*
 * A text view that loads the bold font asset in its inflation constructor. The single-argument
 * constructor skips this and keeps the default typeface.
 */
package co.sybera.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Title text of the navigation bars, in the bold font from the app assets.
 */
public class TextViewNavigationBold extends AppCompatTextView {

    public TextViewNavigationBold(Context context) {
        super(context, null);
    }

    public TextViewNavigationBold(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Every instance creates a new Typeface from the asset.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "monsterrats_bold.otf");
        setTypeface(tf);
    }
}
