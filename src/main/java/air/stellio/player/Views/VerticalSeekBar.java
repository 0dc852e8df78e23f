/*
 * Seek bar shown vertically: measuring, size changes and drawing give the base class swapped
 * dimensions and a rotated canvas, and touches are turned into progress here. The change listener
 * is held in this class and not passed to the base, so it receives only the progress and
 * stop-tracking calls made below.
 */
package air.stellio.player.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    private OnSeekBarChangeListener seekListener;

    @Override
    protected void onDraw(Canvas c) {
        // Rotating −90° after shifting by −height maps the base's horizontal drawing into the
        // view's vertical bounds, with the start of the bar at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        // The base measures with the specs swapped and the result is swapped back, so its long
        // axis becomes this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        // The top maps to max and the bottom to 0: with max 100 and height 200, a touch at y 50
        // gives 100 − 25 = 75; touches outside the view are clamped to the range 0 to max.
        int newProgress = getMax() - (int) (getMax() * event.getY() / getHeight());
        if (newProgress > getMax())
            newProgress = getMax();
        else if (newProgress < 0)
            newProgress = 0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setPressed(true);
                setProgress(newProgress);
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (seekListener != null) {
                    seekListener.onProgressChanged(this, newProgress, true);
                }
                break;
            // Any other action, such as up or cancel, ends the touch.
            default:
                if (seekListener != null) {
                    seekListener.onStopTrackingTouch(this);
                }
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (seekListener != null) {
            seekListener.onProgressChanged(this, progress, false);
        }
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        seekListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every size passed to the base is swapped, which keeps its layout in the rotated frame.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
