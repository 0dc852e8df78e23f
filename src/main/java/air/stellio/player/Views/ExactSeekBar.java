/*
 * A SeekBar where pressing away from the thumb steps progress by a twentieth of max toward the
 * press, instead of jumping there. A press on or near the thumb drags normally through SeekBar.
 * seekingByJump records which mode the gesture began in and decides whether later events reach the
 * superclass. The thumb and the change listener are read from private fields by reflection.
 */
package air.stellio.player.Views;

import air.stellio.player.Utils.ResourcesHelper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsSeekBar;
import android.widget.SeekBar;

import java.lang.reflect.Field;

public class ExactSeekBar extends SeekBar {

    private boolean seekingByJump;

    public ExactSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The hit zone runs from 10 dp left of thumbCord to 10 dp past the thumb's right edge. If the
     * field can't be read it returns true, so the press falls back to normal dragging.
     */
    private boolean isOnThumb(float currentX, int thumbCord) {
        try {
            Field field = AbsSeekBar.class.getDeclaredField("mThumb");
            field.setAccessible(true);
            Drawable thumb = (Drawable) field.get(this);
            int width = thumb.getIntrinsicWidth();
            int range = ResourcesHelper.INSTANCE.dpToPx(10);
            return currentX >= thumbCord - range && currentX <= thumbCord + width + range;
        } catch (NoSuchFieldException ignored) {

        } catch (IllegalAccessException ignored) {
        }
        return true;
    }

    private int getThumbCord() {
        // Integer math through a percentage, and max must be non-zero. Progress 30 of 200 gives 15
        // percent, and with 400 px of track that is 60.
        int value = getProgress() * 100 / getMax();
        int space = getWidth() - getPaddingLeft() - getPaddingRight();
        return (space * value) / 100;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                setPressed(true);
                float currentX = normalizeX(event.getX());
                int thumbCord = getThumbCord();
                if (isOnThumb(currentX, thumbCord)) {
                    seekingByJump = false;
                    return super.onTouchEvent(event);
                }
                seekingByJump = true;
                // The pressed state is shown for just 50 ms as feedback for a step.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPressed(false);
                    }
                }, 50);
                int newProgress;
                // Max 100 steps by 5, and any max below 20 gives a step of 0.
                int delta = getMax() / 20;
                if (currentX < thumbCord) {
                    newProgress = getProgress() - delta;
                } else {
                    newProgress = getProgress() + delta;
                }

                setProgress(newProgress);
                // The listener is called directly with fromUser true so it treats the step as a
                // user change.
                notifyProgressChanged(getProgress());
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // The up or cancel that ends a step gesture is consumed without reaching SeekBar.
                if (seekingByJump) {
                    return true;
                } else {
                    setPressed(false);
                    return super.onTouchEvent(event);
                }
            }

        }
        // Moves after a step are swallowed; other events go to SeekBar.
        return seekingByJump || (super.onTouchEvent(event));
    }

    private void notifyProgressChanged(int progress) {
        try {
            // Reads SeekBar's private listener; if the field or access is missing, nothing is
            // notified.
            Field field = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
            field.setAccessible(true);
            SeekBar.OnSeekBarChangeListener listener = (SeekBar.OnSeekBarChangeListener) field.get(this);
            if (listener != null) {
                listener.onProgressChanged(this, progress, true);
            }
        } catch (IllegalAccessException ignored) {

        } catch (NoSuchFieldException ignored) {
        }
    }

    // The touch coordinate is shifted by the left padding to match the track coordinates
    private float normalizeX(float currentX) {
        return currentX - getPaddingLeft();
    }
}
