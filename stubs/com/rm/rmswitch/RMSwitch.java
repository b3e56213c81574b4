// Stand-in for com.rm.rmswitch.RMSwitch (the RMSwitch library, 1.2.x API), which no registry here
// serves. Written from the app's callers: a small switch that draws a track and a thumb, toggles on
// a click and tells its observers whenever its checked state changes.
package com.rm.rmswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RMSwitch extends View {

    public interface RMSwitchObserver {
        void onCheckStateChange(RMSwitch switchView, boolean isChecked);
    }

    /**
     * The colours are fixed, and the layout attributes go only to View. A checked state or colours
     * set in XML therefore have no effect in this stub, unlike the RMSwitch library, which reads
     * them from the layout.
     */
    private static final int CHECKED_COLOR = 0xFF4CAF50;
    private static final int UNCHECKED_COLOR = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final List<RMSwitchObserver> observers = new ArrayList<>();
    private boolean checked;

    public RMSwitch(Context context) {
        this(context, null);
    }

    public RMSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        invalidate();
        for (RMSwitchObserver observer : new ArrayList<>(observers)) {
            observer.onCheckStateChange(this, checked);
        }
    }

    public void toggle() {
        setChecked(!checked);
    }

    public void addSwitchObserver(RMSwitchObserver observer) {
        observers.add(observer);
    }

    public void removeSwitchObservers() {
        observers.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float width = getWidth();
        float radius = height / 2;
        track.set(0, height * 0.2f, width, height * 0.8f);
        paint.setColor(checked ? CHECKED_COLOR : UNCHECKED_COLOR);
        paint.setAlpha(isEnabled() ? 160 : 80);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(checked ? CHECKED_COLOR : 0xFFFAFAFA);
        paint.setAlpha(isEnabled() ? 255 : 128);
        canvas.drawCircle(checked ? width - radius : radius, radius, radius * 0.9f, paint);
    }
}
