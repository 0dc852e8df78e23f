/*
 * A RelativeLayout that draws an expanding, fading grey circle from its center each time it
 * becomes pressed. setPressed starts the animation. Each draw call then paints one frame and
 * reposts an invalidate 40 ms later until frame * 40 reaches duration. In the layout editor init
 * returns early, leaving the paint and handler null.
 */
package air.stellio.player.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RippleView extends RelativeLayout {
    private Paint ripplePaint;
    private Handler handler;
    private int duration = 250;
    private int maxAlpha = 100;
    private float currentRadius = 0f;
    private boolean animating = false;
    private int frame = 0;
    private int radiusOffset;
    private float centerX = -1;
    private float centerY = -1;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }
        radiusOffset = 0;
        handler = new Handler();
        ripplePaint = new Paint();
        ripplePaint.setAntiAlias(true);
        ripplePaint.setStyle(Paint.Style.FILL);
        ripplePaint.setColor(0xffb4b4b4);
        ripplePaint.setAlpha(maxAlpha);
        // Below API 21 drawing is turned on so draw paints the ripple; from 21 the view is made
        // not enabled, clickable or focusable.
        if (Build.VERSION.SDK_INT < 21) {
            setWillNotDraw(false);
            setDrawingCacheEnabled(true);
        } else {
            setEnabled(false);
            setClickable(false);
            setFocusable(false);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (animating) {
            // With duration 250, frames 0 to 6 are drawn (6 * 40 = 240) and frame 7 (280) stops
            // and resets. At frame 3 the circle has 120/250 = 0.48 of its radius and alpha 100 -
            // 48 = 52.
            if (duration <= frame * 40) {
                animating = false;
                frame = 0;
                invalidate();
                return;
            } else {
                handler.postDelayed(invalidateRunnable, 40);
            }

            int saveCount = canvas.save();

            ripplePaint.setAlpha((int) (maxAlpha - maxAlpha * ((frame * 40f) / duration)));
            canvas.drawCircle(centerX, centerY, currentRadius * ((frame * 40f) / duration), ripplePaint);
            canvas.restoreToCount(saveCount);
            frame++;
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // A press during a running ripple is ignored, so the animation never restarts midway.
        if (pressed && !animating) {
            // Integer division happens before the float assignment, so a 301 by 200 view gives
            // 150.
            currentRadius = Math.max(getWidth(), getHeight()) / 2;
            currentRadius -= radiusOffset;
            centerX = getMeasuredWidth() / 2;
            centerY = getMeasuredHeight() / 2;

            animating = true;

            invalidate();
        }
    }

    private Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

}
