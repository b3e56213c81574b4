/*
 * A FrameLayout that records the system window insets it receives and paints a styled foreground
 * drawable over those edge areas, above its children. init reads the drawable from the
 * ScrimInsetsView attributes and turns drawing off. fitSystemWindows stores a copy of the insets,
 * turns drawing back on when a drawable exists and notifies an optional callback. draw then fills
 * four strips based on the stored insets.
 */
package co.sybera.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import co.sybera.app.R;

public class ScrimInsetLayout extends FrameLayout {

    public Drawable insetForeground;

    public Rect insets;
    /**
     * draw reuses this Rect for each strip instead of allocating a new one each frame.
     */
    public Rect insetBounds = new Rect();

    public OnInsetsCallback insetsCallback;

    public ScrimInsetLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ScrimInsetLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    public ScrimInsetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public final void init(Context context, AttributeSet attributeSet, int defStyleAttr) {
        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsView, defStyleAttr, 0);

        if (typedArray == null) {
            return;
        }

        insetForeground = typedArray.getDrawable(R.styleable.ScrimInsetsView_insetForeground);

        typedArray.recycle();

        // No insets are known yet, so drawing stays off until fitSystemWindows turns it on.
        setWillNotDraw(true);
    }

    @Override public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && insetForeground != null) {
            int restoreCount = canvas.save();
            // Translating by the scroll offset keeps the strips at the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // The top and bottom strips span the full width, and the side strips fill only the
            // height between them, so corners are not painted twice. For a 1080x1920 view with
            // insets top 63, bottom 126, left 0 and right 0, this gives 0,0-1080,63 and
            // 0,1794-1080,1920, and both side strips have zero width.
            insetBounds.set(0, 0, width, insets.top);
            insetForeground.setBounds(insetBounds);
            insetForeground.draw(canvas);

            insetBounds.set(0, height - insets.bottom, width, height);
            insetForeground.setBounds(insetBounds);
            insetForeground.draw(canvas);

            insetBounds.set(0, insets.top, insets.left, height - insets.bottom);
            insetForeground.setBounds(insetBounds);
            insetForeground.draw(canvas);

            insetBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetForeground.setBounds(insetBounds);
            insetForeground.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    @Override public boolean fitSystemWindows(Rect insets) {
        // The insets are copied so that later changes to the caller's Rect do not change what draw
        // paints.
        this.insets = new Rect(insets);
        setWillNotDraw(insetForeground == null);

        ViewCompat.postInvalidateOnAnimation(this);

        if (insetsCallback != null) {
            insetsCallback.onInsetsChanged(insets);
        }

        // Returning true marks the insets as consumed, so they are not passed on to children.
        return true;
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetForeground != null) {
            // Registering the view as the drawable's callback lets a changing drawable request
            // redraws. The callback is cleared again on detach.
            insetForeground.setCallback(this);
        }
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetForeground != null) {
            insetForeground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {

        void onInsetsChanged(Rect insets);
    }
}
