/*
 * An AppCompatEditText that loads a regular-weight font from the app's assets when built and
 * applies it.
 */
package co.sybera.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextRegular extends AppCompatEditText {

    public EditTextRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each instance loads its own Typeface; a missing asset file makes createFromAsset throw.
        Typeface face = Typeface.createFromAsset(context.getAssets(),
                "monsterrats_regular.otf");
        this.setTypeface(face);
    }

    public EditTextRegular(Context context) {
        this(context, null);
    }

}
