/*
 * A text view in the regular font asset, loaded by the two-argument constructor. CustomSpinnerView
 * builds its label through that constructor with null attributes, so the label also gets this
 * font.
 */
package co.sybera.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewRegular extends AppCompatTextView {

    /**
     * Built without attributes, this view keeps the default typeface; only the inflation
     * constructor loads the regular font.
     */
    public TextViewRegular(Context context) {
        super(context, null);
    }

    public TextViewRegular(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "monsterrats_regular.otf");
        setTypeface(tf);
    }
}
