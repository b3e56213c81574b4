package co.sybera.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import co.sybera.app.R;

import d.i.n.t;

import g.b.a.f_2;
import g.b.a.g_2;

public class GoogleCircleHookHeader extends FrameLayout implements g_2, f_2 {
    public GoogleCircleProgressView progressView;
    public int triggerOffset;
    public int finalOffset;

    public GoogleCircleHookHeader(Context context) {
        this(context, null);
    }

    public GoogleCircleHookHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoogleCircleHookHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        triggerOffset = context.getResources().getDimensionPixelOffset(R.dimen.refresh_trigger_offset_google);
        finalOffset = context.getResources().getDimensionPixelOffset(R.dimen.refresh_final_offset_google);
    }

    @Override
    public void a() {
        progressView.start();
    }

    @Override
    public void b() {
        progressView.stop();
    }

    @Override
    public void c(int i, boolean z) {
        // Ratio of swipe distance to triggerOffset. It goes past 1 once the swipe passes the
        // trigger, e.g. i=150 with triggerOffset 100 gives 1.5. This is float division, so a zero
        // offset gives Infinity or NaN rather than an exception.
        float alpha=((float)i)/triggerOffset;
        Log.i("onSwipe","alpha= "+alpha);
        t.s0(progressView,alpha);

        // Rotation scales against finalOffset instead, so it keeps changing beyond the trigger
        // point.
        progressView.setProgressRotation(((float)i) / finalOffset);
    }

    @Override
    public void d() {
    }

    @Override
    public void e() {
        t.s0(progressView,1.f);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // progressView stays null until inflation finishes. R.id.googleProgress must be a child by
        // then for a, b, c, e and onPrepare to work.
        progressView = ((GoogleCircleProgressView) findViewById(R.id.googleProgress));
        progressView.setColorSchemeResources(R.color.google_blue, R.color.google_red, R.color.google_yellow, R.color.google_green);
        progressView.setStartEndTrim(0.0f, 0.75f);
    }

    @Override
    public void onPrepare() {
        // Restores the same 0 to 0.75 trim applied at inflation.
        progressView.setStartEndTrim(0.0f, 0.75f);
    }
}
