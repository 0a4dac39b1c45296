// Stand-in for the support library's SwipeRefreshLayout: a layout around one scrolling child that
// calls its OnRefreshListener when the child, scrolled to its top, is pulled down far enough, and
// draws a plain progress circle while it is pulled or refreshing.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    // The finger moves twice as far as the circle.
    private static final float DRAG_RATE = .5f;
    // dp
    private static final int CIRCLE_DIAMETER = 40;
    // dp; the pull that starts a refresh and the circle's resting place while refreshing.
    private static final int DEFAULT_CIRCLE_TARGET = 64;

    private OnRefreshListener listener;
    private boolean refreshing = false;
    private int[] colors = {Color.BLACK};
    private boolean scale = false;
    private int originalOffsetTop;
    private int spinnerOffsetEnd;
    private final int totalDragDistance;
    private final int circleDiameter;
    private final int touchSlop;
    private float initialDownY;
    private boolean beingDragged;
    private float dragOffset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public interface OnRefreshListener {
        void onRefresh();
    }

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        circleDiameter = (int) (CIRCLE_DIAMETER * density);
        spinnerOffsetEnd = (int) (DEFAULT_CIRCLE_TARGET * density);
        totalDragDistance = spinnerOffsetEnd;
        originalOffsetTop = -circleDiameter;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Shows or hides the progress circle. Unlike a pull, this does not call the listener.
     */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing != refreshing) {
            this.refreshing = refreshing;
            invalidate();
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * The progress arc is drawn in the first colour.
     */
    public void setColorSchemeResources(int... colorResIds) {
        if (colorResIds.length == 0) {
            return;
        }
        int[] resolved = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            resolved[i] = getContext().getColor(colorResIds[i]);
        }
        colors = resolved;
        invalidate();
    }

    /**
     * start and end are the circle's top in pixels before a pull and while refreshing; with
     * scale the circle grows as it is pulled.
     */
    public void setProgressViewOffset(boolean scale, int start, int end) {
        this.scale = scale;
        originalOffsetTop = start;
        spinnerOffsetEnd = end;
        invalidate();
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean canChildScrollUp() {
        View target = getTarget();
        return target != null && target.canScrollVertically(-1);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child without nested scrolling, such as a ListView, asks this when it starts to
        // scroll; ignoring it keeps the pull at the top for this layout.
        View target = getTarget();
        if (target != null && !target.isNestedScrollingEnabled()) {
            return;
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialDownY = ev.getY();
                beingDragged = false;
                dragOffset = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && ev.getY() - initialDownY > touchSlop) {
                    beingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialDownY = ev.getY();
                beingDragged = false;
                dragOffset = 0;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - initialDownY;
                if (!beingDragged && dy > touchSlop) {
                    beingDragged = true;
                }
                if (beingDragged) {
                    dragOffset = Math.max(0, dy * DRAG_RATE);
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                boolean release = beingDragged && (ev.getY() - initialDownY) * DRAG_RATE > totalDragDistance;
                beingDragged = false;
                dragOffset = 0;
                if (release) {
                    // The listener is called at once on release. The library first animates the
                    // circle to its resting place and calls it then.
                    refreshing = true;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                invalidate();
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                dragOffset = 0;
                invalidate();
                return false;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float progress;
        float top;
        if (refreshing) {
            progress = 1f;
            top = spinnerOffsetEnd;
        } else if (beingDragged) {
            progress = Math.min(1f, dragOffset / totalDragDistance);
            top = originalOffsetTop + Math.min(dragOffset, spinnerOffsetEnd - originalOffsetTop);
        } else {
            return;
        }
        float radius = circleDiameter / 2f * (scale ? progress : 1f);
        float cx = getWidth() / 2f;
        float cy = top + circleDiameter / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFAFAFA);
        canvas.drawCircle(cx, cy, radius, paint);
        float arcRadius = radius * 0.55f;
        arcBounds.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.15f);
        // Only the first colour is drawn and the arc does not turn. The library's spinner turns
        // and cycles through all the colours.
        paint.setColor(colors[0]);
        canvas.drawArc(arcBounds, -90, 300 * progress, false, paint);
    }
}
