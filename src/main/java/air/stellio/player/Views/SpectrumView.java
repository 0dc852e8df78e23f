/*
 * Draws the same bar spectrum as SpectrumSurface, but as an ordinary View redrawn on the UI
 * thread. Each completed onDraw schedules the next one about 30 ms later. onSizeChanged derives
 * the band count and FFT buffer from the width. onDraw reads fresh FFT data through the player's
 * readPcm on every fourth frame and interpolates between two rows of heights on the frames in
 * between.
 */
package air.stellio.player.Views;

import air.stellio.player.Services.PlayingService;
import air.stellio.player.StyleableAttrs;
import air.stellio.player.Utils.ResourcesHelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SpectrumView extends View {

    // Визуализация
    private int bandWidth = ResourcesHelper.INSTANCE.dpToPx(3);
    private int bandSpacing = ResourcesHelper.INSTANCE.dpToPx(1);

    private Paint paint;
    private int bufferLength;
    private ByteBuffer dataBuffer;
    private float[] fftData;
    private float[] linePoints;
    private int bandCount;
    private int[][] bandHeights;
    private int currentRow = 0;
    private int viewHeight;
    private int frameIndex = 0;
    private int fftFlags;

    public SpectrumView(Context context) {
        this(context, null);
    }

    public SpectrumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpectrumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray array =
                context.obtainStyledAttributes(attrs, StyleableAttrs.SpectrumBandAttrs, defStyleAttr, 0);

        bandWidth = array.getDimensionPixelSize(0, bandWidth);
        bandSpacing = array.getDimensionPixelSize(1, bandSpacing);
        final int color = array.getColor(2, -8224126);
        array.recycle();

        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(bandWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    public static float lerp(float a, float b, float f) {
        return (a * (1.0f - f)) + (b * f);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    void allocate() {
        dataBuffer = ByteBuffer.allocateDirect(bufferLength * 4);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        fftData = new float[bufferLength];
        updateFftFlags();
    }

    void updateFftFlags() {
        switch (bufferLength) {
            case 128:
                fftFlags = BASS.BASS_DATA_FFT256;
                break;
            case 256:
                fftFlags = BASS.BASS_DATA_FFT512;
                break;
            case 512:
                fftFlags = BASS.BASS_DATA_FFT1024;
                break;
            default:
                throw new IllegalArgumentException("buffer length = " + bufferLength);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Returning here also breaks the redraw chain, because the next frame is scheduled only at
        // the end of a full draw; nothing is drawn until a size change has allocated dataBuffer.
        if (!isEnabled() || dataBuffer == null) {
            return;
        }

        int ypadding = getPaddingBottom();
        if (frameIndex == 0) {
            dataBuffer.clear();
            if (dataBuffer.position() > 0) {
                dataBuffer.reset();
            }
            // A nonzero result from readPcm is taken to mean data was written; otherwise the row
            // being filled is zeroed, so the bars sink to nothing over the cycle.
            if (PlayingService.Companion.getPlayer().readPcm(dataBuffer, fftFlags) != 0) {
                int maxHeight = viewHeight - ypadding - getPaddingTop();

                dataBuffer.asFloatBuffer().get(fftData);

                int bandIndex = 0,
                        dataIndex = 0;

                while (bandIndex < bandCount) {
                    // band edges are spread logarithmically over the FFT bins
                    int bandEdgeIndex = (int) Math.pow(2, bandIndex * 7 / (double) (bandCount - 1));
                    if (bandEdgeIndex <= dataIndex) {
                        bandEdgeIndex = dataIndex + 1;
                    }
                    if (bandEdgeIndex > bufferLength - 1) {
                        bandEdgeIndex = bufferLength - 1;
                    }

                    float maxFftData = 0f;
                    while (dataIndex < bandEdgeIndex) {
                        if (maxFftData < fftData[++dataIndex]) {
                            maxFftData = fftData[dataIndex];
                        }
                    }
                    // Example: a maxHeight of 80 and a peak of 0.0016 give 0.2 × 1.6 × 80 − 4 = 21
                    // px after truncation.
                    int height = (int) (Math.pow(maxFftData, .25) * 1.6 * maxHeight - 4);
                    if (height > maxHeight) {
                        height = maxHeight;
                    }

                    bandHeights[currentRow][bandIndex++] = height;
                }
            } else {
                Arrays.fill(bandHeights[currentRow], 0);
            }

            if (currentRow > 0) {
                currentRow = 0;
            } else {
                currentRow++;
            }
        }

        // Four-frame cycle: with currentRow 1, frames 0 to 3 give factors 1, 2/3, 1/3 and 0,
        // easing from the older row to the row just filled; with currentRow 0 the factor climbs
        // from 0 to 1, again ending on the newest row.
        float scaleFactor = Math.abs(frameIndex / 3f - currentRow);
        for (int i = 0; i < bandCount; i++) {
            float barHeight = lerp(bandHeights[0][i], bandHeights[1][i], scaleFactor);

            if (barHeight > 0) {
                // Bars sit bandWidth + 2 × bandSpacing apart and start one double spacing in from
                // the left padding, matching the width division in onSizeChanged.
                float xIndex = getPaddingLeft() + bandWidth * i + (i + 1) * bandSpacing * 2;
                linePoints[i * 4] = xIndex;
                linePoints[i * 4 + 1] = viewHeight - ypadding;
                linePoints[i * 4 + 2] = xIndex;
                linePoints[i * 4 + 3] = viewHeight - (barHeight + ypadding);
            } else {
                linePoints[i * 4] = 0;
                linePoints[i * 4 + 1] = 0;
                linePoints[i * 4 + 2] = 0;
                linePoints[i * 4 + 3] = 0;
            }
        }

        canvas.drawLines(linePoints, paint);

        // Wraps after frame 3, so fresh data is read on every fourth draw, roughly every 4 × 30
        // ms.
        if (frameIndex > 2) {
            frameIndex = 0;
        } else {
            frameIndex++;
        }
        // Schedules the next frame, which keeps the animation running for as long as draws
        // complete.
        postInvalidateDelayed(30);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        // The band count and FFT size follow the width: 1400 px with 3 px bars and 1 px spacing
        // gives 280 bands and therefore a 512-bin buffer.
        bandCount = w / (bandWidth + bandSpacing * 2);
        bandHeights = new int[2][bandCount];

        linePoints = new float[bandCount * 4];

        if (bandCount < 128) {
            bufferLength = 128;
        } else if (bandCount < 256) {
            bufferLength = 256;
        } else {
            bufferLength = 512;
        }

        allocate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
}
