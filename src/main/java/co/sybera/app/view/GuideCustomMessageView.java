/*
 * Builds a vertical, centered LinearLayout holding one white title text view, with padding and
 * maximum width scaled from density-independent values; callers then set its text, text size,
 * typeface and a paint color.
 */
package co.sybera.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

public class GuideCustomMessageView extends LinearLayout {

    public float density;

    // Graphics 
    public Paint paint;

    // Title 
    public TextViewRegular titleView;

    public GuideCustomMessageView(Context context) {
        super(context);

        // Converts dp to pixels, e.g. a density of 2 turns the 10dp padding into 20px and the
        // 200dp maximum width into 400px.
        density = context.getResources().getDisplayMetrics().density;
        // A LinearLayout skips onDraw by default, so clearing this flag lets onDraw run.
        setWillNotDraw(false);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStrokeCap(Paint.Cap.ROUND);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);


        int titlePadding = (int) (10 * density);
        titleView = new TextViewRegular(context);
        titleView.setPadding(titlePadding, titlePadding, titlePadding, titlePadding);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleView.setTextColor(0xffffffff);
        titleView.setMaxWidth(Math.round(200 * density));

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        addView(titleView, titleParams);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setColor(int color) {
        paint.setAlpha(255);
        paint.setColor(color);
        invalidate();
    }

    public void setTitle(String title) {
        // A null title detaches the text view, and a later non-null title only updates the
        // detached view without adding it back.
        if (title == null) {
            removeView(titleView);
        } else {
            titleView.setText(title);
        }
    }

    /**
     * Uses sp, which follows the user's font scale, unlike the 20dp set in the constructor.
     */
    public void setTitleTextSize(int size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTitleTypeFace(Typeface t) {
        titleView.setTypeface(t);
    }
}
