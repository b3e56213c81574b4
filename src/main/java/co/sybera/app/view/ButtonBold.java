/*
 * Button that removes any text transformation, such as all-caps, so labels show as written; only
 * the AttributeSet constructor also loads the bold font asset.
 */
package co.sybera.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ButtonBold extends AppCompatButton {
    public ButtonBold(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Typeface face = Typeface.createFromAsset(context.getAssets(),"monsterrats_bold.otf");
        this.setTypeface(face);
        this.setTransformationMethod(null);
    }
    public ButtonBold(Context context) {
        super(context, null);
        this.setTransformationMethod(null);
    }
}
