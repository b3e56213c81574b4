// Stand-in for com.layer_net.stepindicator.StepIndicator (the layer-net step indicator), which no
// registry here serves. Written from the app's callers: a row of numbered step circles joined by a
// line, the steps up to the current one filled. The step count comes from the stepCount attribute
// (declared in res/values/attrs_views.xml; 3 when not given).
package com.layer_net.stepindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import co.sybera.app.R;

public class StepIndicator extends View {

    /**
     * The colours are fixed here. The layer-net StepIndicator takes its step and background
     * colours from XML attributes, but this stub reads only stepCount from the layout.
     */
    private static final int DONE_COLOR = 0xFF3F51B5;
    private static final int TODO_COLOR = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int stepCount;
    private int currentStep;

    public StepIndicator(Context context) {
        this(context, null);
    }

    public StepIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StepIndicator);
        stepCount = Math.max(1, a.getInt(R.styleable.StepIndicator_stepCount, 3));
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCurrentStepPosition(int position) {
        currentStep = Math.max(0, Math.min(position, stepCount - 1));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (stepCount * 56 * density), widthMeasureSpec),
                resolveSize((int) (32 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = getWidth() / (float) stepCount;
        float cy = getHeight() / 2f;
        float radius = Math.min(slot, getHeight()) * 0.4f;
        paint.setStrokeWidth(radius / 4);
        for (int i = 0; i < stepCount - 1; i++) {
            paint.setColor(i < currentStep ? DONE_COLOR : TODO_COLOR);
            canvas.drawLine(slot * i + slot / 2, cy, slot * (i + 1) + slot / 2, cy, paint);
        }
        paint.setTextSize(radius);
        float textOffset = (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < stepCount; i++) {
            float cx = slot * i + slot / 2;
            paint.setColor(i <= currentStep ? DONE_COLOR : TODO_COLOR);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(i + 1), cx, cy - textOffset, paint);
        }
    }
}
