/*
 * A round knob view that draws a filled wedge, a background bitmap and a rotating main bitmap, all
 * driven by one angle in degrees. Touches are turned into an angle with atan2, clamped to 37..323
 * and mapped to progress out of maxProgress, while setProgress maps the other way. Center, radius
 * and arc bounds come from onSizeChanged, so they must be set before touches or draws make sense.
 * Callbacks hear start tracking on down, progress on every angle or progress change, and stop
 * tracking when the finger lifts or leaves the ring.
 */
package air.stellio.player.Views;

import air.stellio.player.R;
import air.stellio.player.Utils.ResourcesHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircularSeekBar extends View implements SeekableView {

    private final RectF arcBounds = new RectF();
    private final Paint arcPaint;
    private final Paint backgroundPaint;
    private final Paint imagePaint;
    /**
     * Degrees of sweep for the wedge and rotation for the main image. Once set through setAngle or
     * setProgress it stays within 37..323.
     */
    private int angle = 270;
    private SeekableViewCallbacks callbacks;
    private float centerX;
    private float centerY;
    private final Matrix imageMatrix;
    private final Matrix backgroundMatrix;
    private int maxProgress = 100;
    private int progress;
    private final Bitmap pressedImage;
    /**
     * Picks pressedImage over backgroundImage in onDraw. handleTouch sets it and stopSeeking
     * clears it.
     */
    private boolean pressed = false;
    private final Bitmap mainImage;
    private final Bitmap backgroundImage;
    private float radius;
    private boolean touchEnabled = true;

    public CircularSeekBar(final Context context) {
        this(context, null);
    }

    public CircularSeekBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        arcPaint = new Paint();
        arcPaint.setColor(getResources().getColor(R.color.lightness_bigger));
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(5);
        arcPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

        imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

        imageMatrix = new Matrix();
        backgroundMatrix = new Matrix();

        // The three bitmaps are resolved from theme attributes of the given context, decoded once
        // here, and recycled in onDetachedFromWindow.
        mainImage = BitmapFactory.decodeResource(getResources(),
                ResourcesHelper.INSTANCE.resolveAttrResourceId(R.attr.equalizer_circle_main_image, context));
        backgroundImage = BitmapFactory.decodeResource(getResources(),
                ResourcesHelper.INSTANCE.resolveAttrResourceId(R.attr.equalizer_circle_background_image, context));
        pressedImage = BitmapFactory.decodeResource(getResources(),
                ResourcesHelper.INSTANCE.resolveAttrResourceId(R.attr.equalizer_circle_background_image_pressed, context));
    }

    @Override
    public void setColorFilter(int color, ColorFilter colorFilter) {
        arcPaint.setColorFilter(colorFilter);
        invalidate();
    }

    public int getAngle() {
        return angle;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public boolean getTouchEnabled() {
        return touchEnabled;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        backgroundImage.recycle();
        pressedImage.recycle();
        mainImage.recycle();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        imageMatrix.reset();

        // Canvas angles start at three o'clock, so 90 is straight down, and the sweep runs
        // clockwise; useCenter makes a pie wedge. With angle 180 the wedge covers the bottom, left
        // and top of the circle.
        canvas.drawArc(arcBounds, 90, angle, true, arcPaint);

        // Both bitmaps are scaled by the background bitmap's size ratio. A 300 px wide view with a
        // 150 px wide bitmap gives a scale of 2.
        final float scaleWidth = (float) getWidth() / backgroundImage.getWidth();
        final float scaleHeight = (float) getHeight() / backgroundImage.getHeight();

        backgroundMatrix.setScale(scaleWidth, scaleHeight);
        canvas.drawBitmap(pressed ? pressedImage : backgroundImage, backgroundMatrix, backgroundPaint);

        imageMatrix.preScale(scaleWidth, scaleHeight);
        // The rotation is applied after the scale, about the view center, so the scaled image
        // turns in place.
        imageMatrix.postRotate(angle + 180, getWidth() / 2.0f, getHeight() / 2.0f);

        canvas.drawBitmap(mainImage, imageMatrix, imagePaint);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final int width = getWidth();
        final int height = getHeight();

        // The smaller side sets the radius so the circle fits inside the view.
        final int layoutDimen = width > height ? height : width;

        centerX = width / 2f;
        centerY = height / 2f;
        radius = layoutDimen / 2f;

        arcBounds.set(centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent me) {
        // Touches are still consumed while disabled, so they never reach views underneath; a
        // finished gesture counts as a click.
        if (!isEnabled() || !touchEnabled) {
            if (me.getAction() == MotionEvent.ACTION_UP)
                performClick();
            return true;
        }

        final float x = me.getX();
        final float y = me.getY();

        final int action = me.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (callbacks != null) {
                    callbacks.onStartTracking(this);
                }
                handleTouch(x, y, false, false);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                handleTouch(x, y, false, true);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                handleTouch(x, y, true, false);
                break;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * Maps the clamped angle linearly onto 0..maxProgress with integer division. Angle 180 with
     * max 100 gives 143*100/286 = 50, and angle 51 gives 1400/286 = 4. The callback runs before
     * this.angle is updated, so getAngle still returns the old value inside it.
     */
    void setAngle(int angle) {
        angle = clampAngle(angle);

        progress = (angle - 37) * maxProgress / (323 - 37);
        if (callbacks != null) {
            callbacks.onProgressChanged(this, progress, true);
        }

        this.angle = angle;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // An enabled view gets full opacity (255), a disabled one 155.
        setFaded(enabled);
    }

    @Override
    public void setFaded(boolean faded) {
        if (faded) {
            imagePaint.setAlpha(255);
            arcPaint.setAlpha(255);
        } else {
            imagePaint.setAlpha(155);
            arcPaint.setAlpha(155);
        }

        invalidate();
    }

    @Override
    public void setMaxProgress(int maxProgress) {
        // Only the stored maximum changes; angle and progress are not recomputed until the next
        // setAngle or setProgress.
        this.maxProgress = maxProgress;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;

        // Progress maps back onto the 37..323 span, and maxProgress must not be zero. For example,
        // progress 50 of 100 gives 180, and progress 5 gives 51.
        angle = 37 + Math.round(progress * (323 - 37) / (float) maxProgress);
        // Progress outside 0..maxProgress lands past the span and is pulled back to 37 or 323
        // here.
        angle = clampAngle(angle);

        invalidate();

        if (callbacks != null) {
            // Reported with fromUser false, unlike setAngle.
            callbacks.onProgressChanged(this, progress, false);
        }
    }

    @Override
    public void setSeekableViewCallbacks(final SeekableViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void setSecondaryProgress(int secondaryProgress) {

    }

    @Override
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * Ends a gesture: notifies the callbacks and drops the pressed look. No redraw happens here,
     * and handleTouch invalidates afterwards.
     */
    public void stopSeeking() {
        if (callbacks != null) {
            callbacks.onStopTracking(this);
        }

        pressed = false;
    }

    private int clampAngle(int angle) {
        if (angle > 323) {
            angle = 323;
        } else if (angle < 37) {
            angle = 37;
        }

        return angle;
    }

    private void handleTouch(float x, float y,
                             boolean release, boolean move) {
        // Distance of the touch from the view center.
        final float ds = (float) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
        boolean changed = false;

        // Accepts points from radius - 325 to radius + 320 from the center. A release always takes
        // the else branch.
        if (ds < radius + 320 && ds > radius - 5 - 320 && !release) {
            pressed = true;

            // atan2(dx, -dy) is 0 at the top and grows clockwise, and adding 180 makes 0 the
            // bottom, matching the wedge that starts at 90. A touch straight left of center gives
            // atan2(-r, 0) = -90, plus 180 = 90, and a 90-degree sweep from the bottom also ends
            // at the left.
            double degrees = (float) (Math.toDegrees(Math.atan2(x - centerX, centerY - y)) + 180);
            float regularSpot = (float) (degrees % 360);

            if (regularSpot < 0) {
                regularSpot = (float) (regularSpot + Math.PI * 2);
            }

            // While dragging, don't let the pointer jump across the gap between the ends of the scale
            if (!move || ((angle <= 318) || !(140 > regularSpot)) && ((angle >= 42) || !(220 < regularSpot))) {
                // During a move, a current angle above 318 rejects targets under 140, and one
                // below 42 rejects targets over 220; a down event always applies the new angle.
                setAngle(Math.round(regularSpot));
                changed = true;
            }
        } else {
            // A touch outside the ring or any release ends the seek.
            stopSeeking();
            changed = true;
        }

        if (changed) {
            invalidate();
        }
    }
}
