package co.sybera.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import co.sybera.app.R;

import androidx.core.view.ViewCompat;

import com.aspsine.swipetoloadlayout.SwipeRefreshTrigger;
import com.aspsine.swipetoloadlayout.SwipeTrigger;

public class GoogleCircleHookHeader extends FrameLayout implements SwipeTrigger, SwipeRefreshTrigger {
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
    public void onRefresh() {
        progressView.start();
    }

    @Override
    public void onComplete() {
        progressView.stop();
    }

    @Override
    public void onSwipe(int y, boolean isComplete) {
        // Ratio of swipe distance to triggerOffset. It goes past 1 once the swipe passes the
        // trigger, e.g. y=150 with triggerOffset 100 gives 1.5. This is float division, so a zero
        // offset gives Infinity or NaN rather than an exception.
        float alpha=((float)y)/triggerOffset;
        Log.i("onSwipe","alpha= "+alpha);
        ViewCompat.setAlpha(progressView,alpha);

        // Rotation scales against finalOffset instead, so it keeps changing beyond the trigger
        // point.
        progressView.setProgressRotation(((float)y) / finalOffset);
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onReset() {
        ViewCompat.setAlpha(progressView,1.f);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // progressView stays null until inflation finishes. R.id.googleProgress must be a child by
        // then for onRefresh, onComplete, onSwipe, onReset and onPrepare to work.
        progressView = findViewById(R.id.googleProgress);
        progressView.setColorSchemeResources(R.color.google_blue, R.color.google_red, R.color.google_yellow, R.color.google_green);
        progressView.setStartEndTrim(0.0f, 0.75f);
    }

    @Override
    public void onPrepare() {
        // Restores the same 0 to 0.75 trim applied at inflation.
        progressView.setStartEndTrim(0.0f, 0.75f);
    }
}
