/*
 * A WebView that decides during each drag whether its parent may intercept the touch. It records
 * the raw screen position on touch down and measures later moves from it. Once one axis leads and
 * passes touchSlop pixels, it asks parents to intercept or not, and lifting the finger gives the
 * gesture back. Every event still reaches the WebView's own handling.
 */
package co.sybera.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {
    /**
     * Raw pixels, not scaled by density, so the distance is physically shorter on denser screens.
     */
    public int touchSlop = 30;
    public int lastTouchX;
    public int lastTouchY;


    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // Keeps horizontal drags in the web view and lets the parent take vertical ones.
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = (int) event.getRawX();
                lastTouchY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the down point, not the last move, so the choice can flip
                // mid-drag; e.g. dx 40, dy 10 passes the slop horizontally and keeps the parent
                // out.
                int dx = Math.abs((int) event.getRawX() - lastTouchX);
                int dy = Math.abs((int) event.getRawY() - lastTouchY);

                if(dy > dx && dy>touchSlop) {
                    requestDisallowInterceptTouchEvent(false);
                }else if(dx > dy && dx > touchSlop){
                    requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lets the parent intercept freely again once the finger lifts.
                requestDisallowInterceptTouchEvent(false);
        }

        return super.onTouchEvent(event);
    }

}
