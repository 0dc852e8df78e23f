/*
 * An EditText that reports taps on its compound drawables to a listener. setCompoundDrawables
 * keeps a reference to each drawable. On ACTION_DOWN, onTouchEvent tests bottom, top, left, then
 * right bounds against the touch point and calls the listener with the side that was hit. Bottom
 * and top hits still reach normal EditText handling, while left and right hits with a listener set
 * turn the event into a cancel and return false.
 */
package air.stellio.player.Views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ClickDrawEditText extends EditText {

    /**
     * Set only through setCompoundDrawables and used as hit-test targets.
     */
    private Drawable topDrawable, rightDrawable, leftDrawable, bottomDrawable;

    private DrawableClickListener drawableClickListener;

    @SuppressWarnings("unused")
    public ClickDrawEditText(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public ClickDrawEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public ClickDrawEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            if (bottomDrawable != null && bottomDrawable.getBounds().contains(x, y)) {
                if (drawableClickListener != null) {
                    drawableClickListener.onDrawableClick(DrawableClickListener.DrawablePosition.BOTTOM);
                }
                return super.onTouchEvent(event);
            }

            if (topDrawable != null && topDrawable.getBounds().contains(x, y)) {
                if (drawableClickListener != null) {
                    drawableClickListener.onDrawableClick(DrawableClickListener.DrawablePosition.TOP);
                }
                return super.onTouchEvent(event);
            }

            if (leftDrawable != null) {
                final Rect bounds = leftDrawable.getBounds();
                // The left slack is 13 dp in pixels, rounded; at density 2 that is 26.5, so 26. A
                // miss shifts both coordinates back by it, keeps the original value where the
                // result is not positive, then lowers newY to newX. For a tap at 30,40 this gives
                // 4,14 and then 4,4.
                final float density = getResources().getDisplayMetrics().density * 13;
                final int extra = (int) (density + 0.5);
                int newX = x;
                int newY = y;
                if (!bounds.contains(newX, newY)) {
                    newX -= extra;
                    newY -= extra;
                    if (newX <= 0) {
                        newX = x;
                    }
                    if (newY <= 0) {
                        newY = y;
                    }
                    if (newX < newY) {
                        newY = newX;
                    }
                }
                // Without a listener a left hit is not consumed and the right drawable is checked
                // next.
                if (bounds.contains(newX, newY) && drawableClickListener != null) {
                    drawableClickListener.onDrawableClick(DrawableClickListener.DrawablePosition.LEFT);
                    event.setAction(MotionEvent.ACTION_CANCEL);

                    return false;
                }
            }

            if (rightDrawable != null) {
                Rect bounds = rightDrawable.getBounds();
                // The right check uses a fixed 13 px, not dp. x is pushed 13 right, y 13 up, and x
                // is then measured from the right edge. On a 500 px wide view a tap at x 480
                // becomes 493 and then newX 7.
                x += 13;

                y -= 13;

                int newX = getWidth() - x;

                if (newX <= 0) {
                    newX += 13;
                }

                if (y <= 0) {
                    y = y + 13;
                }

                if (bounds.contains(newX, y) && drawableClickListener != null) {
                    drawableClickListener.onDrawableClick(DrawableClickListener.DrawablePosition.RIGHT);
                    event.setAction(MotionEvent.ACTION_CANCEL);

                    return false;
                } else {
                    // When a right drawable exists, every down that misses it returns here.
                    return super.onTouchEvent(event);
                }
            }
        }
        // Reached for all other actions and for downs that hit no drawable.
        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // A null argument clears the stored drawable, so a removed drawable is no longer hit-tested.
        leftDrawable = left;
        rightDrawable = right;
        topDrawable = top;
        bottomDrawable = bottom;

        super.setCompoundDrawables(left, top, right, bottom);
    }

    public DrawableClickListener getDrawableClickListener() {
        return drawableClickListener;
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    public interface DrawableClickListener {

        enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT}

        ;

        void onDrawableClick(DrawablePosition target);
    }

}
