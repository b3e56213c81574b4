/*
 * Draws one stroked arc. Its span comes from the start and end trim, and its angle is the sum of
 * progressRotation and the animated spin, both in turns. The header sets trim and rotation
 * directly. start() runs an endless one-second ValueAnimator that moves spin from 0 to 1 and
 * advances colorIndex on each repeat; stop() cancels it and resets spin and colour. Every setter
 * invalidates, so onDraw always reads the latest fields.
 */
package co.sybera.app.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

/**
 * Pull-to-refresh spinner of GoogleCircleHookHeader: an arc between the start and end trim
 * (fractions of a turn), turned by the progress rotation while the header is pulled. start() spins
 * it, changing colour through the colour scheme on every turn, until stop().
 */
public class GoogleCircleProgressView extends View {

    public Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF arcBounds = new RectF();

    public int[] colors = {0xFF4285F4};
    public int colorIndex;
    public float startTrim;
    public float endTrim = 0.75f;
    public float progressRotation;
    public float spin;
    public ValueAnimator animator;

    public GoogleCircleProgressView(Context context) {
        this(context, null);
    }

    public GoogleCircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 3dp. onDraw insets the arc by this same width so the round caps stay
        // inside the view.
        arcPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setColorSchemeResources(int... colorResIds) {
        colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        colorIndex = 0;
        invalidate();
    }

    public void setStartEndTrim(float startAngle, float endAngle) {
        startTrim = startAngle;
        endTrim = endAngle;
        invalidate();
    }

    public void setProgressRotation(float rotation) {
        progressRotation = rotation;
        invalidate();
    }

    public void start() {
        // Cancels any running animator first, so calling start twice never leaves two animators
        // writing spin.
        stop();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                spin = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                // A repeat comes once per second, and the modulo wraps the index. Example: with
                // three colours the index goes 0, 1, 2, 0.
                colorIndex = (colorIndex + 1) % colors.length;
            }
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        spin = 0f;
        colorIndex = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 40dp square; resolveSize lets an exact or smaller parent size win.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = arcPaint.getStrokeWidth();
        // The arc sits in the centred square of the shorter side, shrunk by the stroke width on
        // every edge.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        arcBounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        arcPaint.setColor(colors.length == 0 ? 0xFF4285F4 : colors[colorIndex % colors.length]);
        float turn = (progressRotation + spin) * 360f;
        // Angles are in degrees, and the -90 puts trim 0 at twelve o'clock. Example: rotation
        // 0.25, spin 0 and trims 0 and 0.75 start the arc at 0 degrees (three o'clock) and sweep
        // 270 degrees clockwise.
        canvas.drawArc(arcBounds, turn + startTrim * 360f - 90f, (endTrim - startTrim) * 360f, false, arcPaint);
    }
}
