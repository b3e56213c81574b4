/*
 * Check box that loads the regular font asset only when built with an AttributeSet, as layout
 * inflation does; otherwise it keeps the default typeface.
 */
package co.sybera.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CheckBoxRegular extends AppCompatCheckBox {
    public CheckBoxRegular(Context context) {
        super(context, null);
    }

    public CheckBoxRegular(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(),"monsterrats_regular.otf");
        this.setTypeface(typeface);
    }
}
