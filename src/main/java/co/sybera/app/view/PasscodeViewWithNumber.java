/*
 * An EditText that paints its own content. onDraw never calls super, so the usual text, cursor and
 * background are not drawn, and each character is centred in its own rounded box. length drives
 * the input filter, the number of boxes, the measured width and the completion check, which keeps
 * all four in step.
 */
package co.sybera.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import co.sybera.app.R;

/**
 * Number entry drawn as one box per digit. The digit count is android:maxLength (4 when not
 * given); the entry listener is told once the last box is filled.
 */
public class PasscodeViewWithNumber extends AppCompatEditText {

    public interface PasscodeEntryListener {
        void onEntered(String passcode);
    }

    public int length;
    public PasscodeEntryListener entryListener;

    public Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF box = new RectF();

    public PasscodeViewWithNumber(Context context) {
        this(context, null);
    }

    public PasscodeViewWithNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PasscodeViewWithNumber);
        // Math.max keeps at least one box, so the size arithmetic in onDraw never divides by zero
        // boxes.
        length = Math.max(1, typedArray.getInt(R.styleable.PasscodeViewWithNumber_android_maxLength, 4));
        typedArray.recycle();

        // Replaces any filters set in XML and caps input at the number of boxes.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setCursorVisible(false);
        setBackground(null);
        Typeface face = Typeface.createFromAsset(context.getAssets(), "monsterrats_bold.otf");
        setTypeface(face);

        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setPasscodeEntryListener(PasscodeEntryListener listener) {
        this.entryListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        invalidate();
        // Fires on any change that adds characters and leaves exactly length of them, such as
        // typing the fourth of four digits or a setText with four. Pure deletions never fire it.
        if (entryListener != null && lengthAfter > 0 && text.length() == length) {
            entryListener.onEntered(text.toString());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float gap = 8 * density;
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The box side is the smaller of the width share and the inner height. Example: with 200px
        // inner width, 4 boxes and 8px gaps, (200 - 24) / 4 = 44px, if the height allows it.
        float size = Math.min((width - gap * (length - 1)) / length, getHeight() - getPaddingTop() - getPaddingBottom());
        float start = left + (width - size * length - gap * (length - 1)) / 2;
        float top = (getHeight() - size) / 2;

        Paint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so half of descent + ascent is negative too. Subtracting it moves
        // the baseline down so the glyph is centred vertically in the box.
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;
        CharSequence text = getText() == null ? "" : getText();

        for (int i = 0; i < length; i++) {
            float x = start + i * (size + gap);
            box.set(x, top, x + size, top + size);
            // While focused, the box at the next empty position is highlighted. OR-ing in
            // 0xFF000000 sets the alpha byte so the colour is opaque. A full entry highlights no
            // box.
            boxPaint.setColor(i == text.length() && isFocused() ? getHighlightColor() | 0xFF000000 : getCurrentHintTextColor());
            canvas.drawRoundRect(box, 4 * density, 4 * density, boxPaint);
            if (i < text.length()) {
                canvas.drawText(text, i, i + 1, box.centerX(), box.centerY() - textOffset, textPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Room for one 48dp box per digit, unless the layout fixes the size.
        float density = getResources().getDisplayMetrics().density;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // 56dp per digit is a 48dp box plus an 8dp gap. Example: 4 digits at density 2 ask for
            // 448px.
            width = Math.max(width, resolveSize((int) (length * 56 * density), widthMeasureSpec));
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = Math.max(height, resolveSize((int) (48 * density), heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }
}
