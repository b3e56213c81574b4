/*
 * A full-window overlay that show() adds straight to the activity's decor view and dismiss()
 * removes. onLayout converts the target's window position into this view's coordinates, pads it
 * into targetRect, and places the close box and the message view from it. onDraw cuts targetRect
 * out of a full-size dim path, and onTouchEvent tests the same rectangles. targetRect is therefore
 * only meaningful after a layout pass. The Builder copies its settings onto a fresh view and fills
 * in the message view.
 */
package co.sybera.app.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * One step of a guided tour: dims the whole window except a hole around the target view and shows
 * a GuideCustomMessageView beside it. Orientation says on which axis the message sits (vertical:
 * above or below the target, horizontal: left or right of it, on the side with more room); gravity
 * center centres it on the target. A tap allowed by the dismiss type removes the guide and calls
 * onNext; the cross in the top corner removes it and calls onSkip. Made with the Builder, shown
 * with show().
 */
public class GuideCustomView extends FrameLayout {

    public enum Gravity {
        auto, center
    }

    public enum DismissType {
        outside, anywhere, targetView
    }

    public enum Orientation {
        horizontal, vertical
    }

    public enum Shape {
        round, rect
    }

    public interface GuideListener {
        void onNext(View view);

        void onSkip(View view);
    }

    public float density;
    public View targetView;
    public Gravity gravity = Gravity.auto;
    public DismissType dismissType = DismissType.targetView;
    public Orientation orientation = Orientation.vertical;
    public Shape shape = Shape.rect;
    public GuideListener guideListener;
    public GuideCustomMessageView messageView;

    public Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint closePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Path dimPath = new Path();
    public RectF targetRect = new RectF();
    public RectF closeRect = new RectF();

    public GuideCustomView(Context context) {
        this(context, null);
    }

    public GuideCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // A FrameLayout skips onDraw by default; the dimmed background is drawn there.
        setWillNotDraw(false);

        dimPaint.setColor(0xB3000000);
        // EVEN_ODD turns the inner shape added in onDraw into a hole: points inside both the full
        // rectangle and the target shape are left unfilled.
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        closePaint.setColor(Color.WHITE);
        closePaint.setStrokeWidth(3 * density);
        closePaint.setStrokeCap(Paint.Cap.ROUND);

        messageView = new GuideCustomMessageView(context);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        // getContext() must be an Activity for this cast to succeed.
        ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        // Does nothing when the view is already removed, so dismiss can be called more than once.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        float margin = 16 * density;
        // A 24dp close box, 16dp in from the top and right edges.
        closeRect.set(width - margin - 24 * density, margin, width - margin, margin + 24 * density);

        if (targetView == null) {
            // Without a target nothing is cut out, and the message keeps the place the FrameLayout
            // layout gave it at the top left.
            targetRect.setEmpty();
            return;
        }
        int[] own = new int[2];
        int[] target = new int[2];
        // Both locations are in window coordinates. Subtracting this view's own location gives the
        // target's position inside the overlay, even when the overlay is offset in the window.
        getLocationInWindow(own);
        targetView.getLocationInWindow(target);
        targetRect.set(target[0] - own[0], target[1] - own[1],
                target[0] - own[0] + targetView.getWidth(), target[1] - own[1] + targetView.getHeight());
        // A negative inset grows the rectangle by 8dp on each side, leaving a margin between the
        // target and the edge of the hole.
        targetRect.inset(-8 * density, -8 * density);
        if (shape == Shape.round) {
            // A round hole is the circle around the padded box. Example: a 100 by 40 box becomes a
            // 100 by 100 square with the same centre.
            float radius = Math.max(targetRect.width(), targetRect.height()) / 2;
            float cx = targetRect.centerX();
            float cy = targetRect.centerY();
            targetRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        }

        int messageWidth = messageView.getMeasuredWidth();
        int messageHeight = messageView.getMeasuredHeight();
        float x;
        float y;
        if (orientation == Orientation.vertical) {
            // The side with more room wins, and a tie goes below. Example: height 1000 and a
            // target from 300 to 400 leave 600 below and 300 above, so the message goes 16dp under
            // the target.
            boolean below = height - targetRect.bottom >= targetRect.top;
            y = below ? targetRect.bottom + margin : targetRect.top - margin - messageHeight;
            // With auto gravity the message lines up with the target's left edge.
            x = gravity == Gravity.center ? targetRect.centerX() - messageWidth / 2f : targetRect.left;
        } else {
            boolean toRight = width - targetRect.right >= targetRect.left;
            x = toRight ? targetRect.right + margin : targetRect.left - margin - messageWidth;
            y = gravity == Gravity.center ? targetRect.centerY() - messageHeight / 2f : targetRect.top;
        }
        // Clamps the message fully inside the overlay. Example: an x of -20 becomes 0, and an x
        // past width - messageWidth is pulled back until the right edges meet. A message wider
        // than the overlay also starts at 0, because the max with 0 is applied last.
        int messageLeft = (int) Math.max(0, Math.min(x, width - messageWidth));
        int messageTop = (int) Math.max(0, Math.min(y, height - messageHeight));
        messageView.layout(messageLeft, messageTop, messageLeft + messageWidth, messageTop + messageHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw from the rectangles set in onLayout.
        dimPath.reset();
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!targetRect.isEmpty()) {
            if (shape == Shape.round) {
                dimPath.addOval(targetRect, Path.Direction.CW);
            } else {
                dimPath.addRoundRect(targetRect, 4 * density, 4 * density, Path.Direction.CW);
            }
        }
        canvas.drawPath(dimPath, dimPaint);

        canvas.drawLine(closeRect.left, closeRect.top, closeRect.right, closeRect.bottom, closePaint);
        canvas.drawLine(closeRect.right, closeRect.top, closeRect.left, closeRect.bottom, closePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for ACTION_DOWN is what delivers the later ACTION_UP to this view. Every
        // event is consumed, so views under the overlay receive no touches.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        RectF closeArea = new RectF(closeRect);
        // The close box is small, so taps up to 12dp outside it still count.
        closeArea.inset(-12 * density, -12 * density);
        // This is checked before the dismiss type, so the close box wins even where it overlaps
        // the target.
        if (closeArea.contains(x, y)) {
            dismiss();
            if (guideListener != null) {
                guideListener.onSkip(targetView);
            }
            return true;
        }
        boolean onTarget = targetRect.contains(x, y);
        if (dismissType == DismissType.anywhere
                || (dismissType == DismissType.outside && !onTarget)
                || (dismissType == DismissType.targetView && onTarget)) {
            dismiss();
            if (guideListener != null) {
                guideListener.onNext(targetView);
            }
        }
        // A tap the dismiss type does not allow is swallowed, and the guide stays.
        return true;
    }

    public static class Builder {

        public Context context;
        public View targetView;
        public String text;
        public int textSize;
        public Gravity gravity = Gravity.auto;
        public DismissType dismissType = DismissType.targetView;
        public Orientation orientation = Orientation.vertical;
        public Shape shape = Shape.rect;
        public GuideListener guideListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTargetView(View view) {
            targetView = view;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /** Text size in sp; 0 keeps the message view's own size. */
        public Builder setTextSize(int size) {
            textSize = size;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setShape(Shape shape) {
            this.shape = shape;
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            guideListener = listener;
            return this;
        }

        /**
         * Each build makes a new view, so one Builder can produce several guides.
         */
        public GuideCustomView build() {
            GuideCustomView view = new GuideCustomView(context);
            view.targetView = targetView;
            view.gravity = gravity;
            view.dismissType = dismissType;
            view.orientation = orientation;
            view.shape = shape;
            view.guideListener = guideListener;
            view.messageView.setTitle(text);
            // A negative size is ignored, just like 0.
            if (textSize > 0) {
                view.messageView.setTitleTextSize(textSize);
            }
            return view;
        }
    }
}
