/*
 * A TextInputLayout that uses the regular asset font for both its hint and its error text. The
 * hint's paint is private to the material library, so applyTypeface reaches it by reflection on
 * two private fields. setError instead wraps the message in a span that carries the font.
 */
package co.sybera.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;

public class TextInputLayoutRegular extends TextInputLayout {

    public TextInputLayoutRegular(Context context) {
        super(context);

        applyTypeface(context);
    }

    public TextInputLayoutRegular(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyTypeface(context);
    }

    public final void applyTypeface(Context context) {

        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "monsterrats_regular.otf");

        try {
            // Reach the hint's text paint through reflection to apply the custom typeface
            Field fCollapsingTextHelper = TextInputLayout.class.getDeclaredField("mCollapsingTextHelper");
            fCollapsingTextHelper.setAccessible(true);
            Object collapsingTextHelper = fCollapsingTextHelper.get(this);
            // If either private field is not found or cannot be accessed, the catch below swallows
            // the error and the hint keeps its default typeface.
            Field fTextPaint = collapsingTextHelper.getClass().getDeclaredField("mTextPaint");
            fTextPaint.setAccessible(true);
            ((TextPaint) fTextPaint.get(collapsingTextHelper)).setTypeface(typeFace);
        } catch (Exception e) {
        }
    }

    @Override
    public void setError(CharSequence text) {
        // The span covers the whole message, from 0 to its length. A null message is passed
        // through unchanged, so the error is still cleared.
        if (text != null) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "monsterrats_regular.otf");
            SpannableString str = new SpannableString(text);
            str.setSpan(new TypefaceSpan(typeface), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setError(str);
        } else
            super.setError(text);
    }

    /**
     * Sets the typeface both when measuring and when drawing, so the laid-out width matches the
     * glyphs that are drawn.
     */
    public static final class TypefaceSpan extends MetricAffectingSpan {

        public Typeface typeface;

        public TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}
