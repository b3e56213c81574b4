/*
 * Button that uses the regular font asset only when built with an AttributeSet; neither
 * constructor clears the text transformation.
 */
package co.sybera.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ButtonRegular extends AppCompatButton {
    public ButtonRegular(final Context context) {
        super(context, null);
    }
    public ButtonRegular(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Typeface face = Typeface.createFromAsset(context.getAssets(),"monsterrats_regular.otf");
        this.setTypeface(face);
    }
}
