/*
 * A radio button that loads the regular font from the app's assets and applies it when built from
 * XML attributes. The one-argument constructor keeps the default typeface.
 */
package co.sybera.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class RadioButtonRegular extends AppCompatRadioButton {

    public RadioButtonRegular(Context context) {
        super(context, null);
    }

    public RadioButtonRegular(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "monsterrats_regular.otf");
        setTypeface(tf);
    }
}
