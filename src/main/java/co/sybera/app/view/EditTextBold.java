/*
 * An AppCompatEditText that loads a bold font from the app's assets when built and applies it.
 */
package co.sybera.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextBold extends AppCompatEditText {

    public EditTextBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each instance loads its own Typeface; a missing asset file makes createFromAsset throw.
        Typeface face = Typeface.createFromAsset(context.getAssets(),
                "monsterrats_bold.otf");
        this.setTypeface(face);
    }

    public EditTextBold(Context context) {
        this(context, null);
    }
}
