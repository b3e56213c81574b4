/*
 * Draws a ring with a progress arc and a thumb, and turns touches on the ring into values. value
 * is the shared state: setValue clamps it to 0..max, repaints and notifies the listener, and
 * onDraw turns it into an arc angle. onTouchEvent passes each touch through valueAt, which maps
 * the touch angle back to a value. A gesture is reported as start-tracking on ACTION_DOWN, then
 * value changes while moving, then stop-tracking on ACTION_UP or ACTION_CANCEL.
 */
package co.sybera.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import co.sybera.app.R;

/**
 * Circular seek bar: the value runs clockwise from the top, 0 to max (android:max, 100 when not
 * given). Dragging the ring sets it; like a SeekBar, every change of value is reported to the
 * listener.
 */
public class CustomCircleBar extends View {

    public interface OnCircleSeekBarChangeListener {
        void onProgressChanged(CustomCircleBar circularSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CustomCircleBar seekBar);

        void onStopTrackingTouch(CustomCircleBar seekBar);
    }

    public Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF ring = new RectF();

    private int max;
    private int value;
    private OnCircleSeekBarChangeListener listener;

    public CustomCircleBar(Context context) {
        this(context, null);
    }

    public CustomCircleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomCircleBar);
        // Floored at 1 so that onDraw and valueAt never divide by zero. For example,
        // android:max="0" becomes 1.
        max = Math.max(1, typedArray.getInt(R.styleable.CustomCircleBar_android_max, 100));
        typedArray.recycle();

        // Both stroke widths are 8dp, converted to pixels using the screen density.
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(8 * density);
        trackPaint.setColor(0xFFE0E0E0);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(8 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF3F51B5);
    }

    public void setOnSeekBarChangeListener(OnCircleSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        setValue(value, false);
    }

    /**
     * Clamps first, then returns early when nothing changed, so the listener only hears real
     * changes. For example, with max 100 and value already 100, setValue(150) clamps to 100 and
     * does nothing.
     */
    public final void setValue(int newValue, boolean fromUser) {
        newValue = Math.max(0, Math.min(max, newValue));
        if (newValue == value) {
            return;
        }
        value = newValue;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, value, fromUser);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is a 200dp square. resolveSize keeps an exact size given by the parent
        // and shrinks to fit an at-most limit.
        int size = (int) (200 * getResources().getDisplayMetrics().density);
        int width = resolveSize(size, widthMeasureSpec);
        int height = resolveSize(size, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = progressPaint.getStrokeWidth();
        // The inset of 1.5 strokes keeps the thumb, whose radius is 1.2 strokes, inside the view.
        // For example, a 400x300px view with an 8px stroke gets radius 150 - 12 = 138.
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke * 1.5f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(ring, trackPaint);

        // For example, value 25 of max 100 sweeps 90 degrees. The start angle of -90 puts the
        // arc's beginning at the top, since 0 degrees on a Canvas is at three o'clock.
        float sweep = 360f * value / max;
        canvas.drawArc(ring, -90, sweep, false, progressPaint);

        // Thumb at the end of the arc.
        double angle = Math.toRadians(sweep - 90);
        // The paint is shared with the arc, so its style is switched to FILL for the thumb and set
        // back to STROKE before the next draw.
        progressPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
                stroke * 1.2f, progressPaint);
        progressPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture while the ring is being
                // dragged.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // dragging is false on the first touch, so a tap can jump straight to any point on
                // the ring.
                setValue(valueAt(event.getX(), event.getY(), false), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(valueAt(event.getX(), event.getY(), true), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Value at a touch point, by its angle clockwise from the top. While dragging, a jump across
     * the top stops at 0 or max instead of wrapping round.
     */
    public int valueAt(float x, float y, boolean dragging) {
        // atan2(dx, -dy) measures the angle clockwise from the top, with screen y pointing down. A
        // point straight above the centre gives 0, one to the right gives 90, and one to the left
        // gives -90.
        double degrees = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        // Moves the left half into 180..360. For example, -90 becomes 270, which with max 100
        // rounds to 75.
        if (degrees < 0) {
            degrees += 360;
        }
        int touched = (int) Math.round(degrees / 360 * max);
        // Example with max 100 and value 95: a touch just past the top at 3 differs by 92, which
        // is more than 50, so the result stays at 100 instead of jumping to 3.
        if (dragging && Math.abs(touched - value) > max / 2) {
            return value > max / 2 ? max : 0;
        }
        return touched;
    }
}
