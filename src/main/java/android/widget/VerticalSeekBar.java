package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A SeekBar drawn and touched vertically: the bar is measured and sized with width and height
 * swapped, drawn on a canvas turned by -90 degrees, and a touch sets the progress from its height,
 * so the top of the bar is the maximum and the bottom is 0.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent lays the bar out along its width, so it gets the height as the width; a 60 x
        // 400 view is laid out as a bar 400 long.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The measure ran with the specs swapped, so the measured size is swapped back before the
        // view takes its place.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Turned by -90 degrees, the drawing lands above the view; moving it back by the height
        // along the turned x axis puts it inside.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Sets the progress and lays the thumb out again, so a progress set from code also moves the
     * thumb on the turned bar.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            // With max 100 and height 400, a touch at y = 100 gives 100 - 25 = 75. A drag above or
            // below the view gives a value outside 0..max.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A touch at y = 0 (the top) gives the maximum, one at the bottom gives 0.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Every action is reported as handled, so the rest of the gesture keeps coming to this
        // view.
        return true;
    }
}
