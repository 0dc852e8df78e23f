/*
 * Draws an animated bar spectrum on a transparent surface placed above the window, using FFT data
 * read from the player's current BASS stream. onSizeChanged sizes the band and point arrays and
 * chooses the FFT buffer. Enabling the view starts a background thread that locks the canvas,
 * calls drawSpectrum and sleeps 25 ms; disabling it interrupts that thread. drawSpectrum fetches
 * fresh data only once per cycle into one of two height rows and interpolates between the rows on
 * the other frames. drawSpectrum and onSizeChanged are both synchronized on the view, so a resize
 * cannot swap the arrays in the middle of a draw.
 */
package air.stellio.player.Views;

import air.stellio.player.Services.PlayingService;
import air.stellio.player.StyleableAttrs;
import air.stellio.player.Utils.ResourcesHelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SpectrumSurface extends SurfaceView {
    /**
     * Frames per data cycle: data is fetched on frame 0 and the remaining frames ease toward it,
     * so with the 25 ms sleep the bars get new data at most every 150 ms.
     */
    int cycleLength = 6;
    int bandWidth = ResourcesHelper.INSTANCE.dpToPx(3);
    int bandSpacing = ResourcesHelper.INSTANCE.dpToPx(1);

    Paint paint;
    int bufferLength;
    ByteBuffer dataBuffer;
    float[] fftData;
    float[] linePoints;
    int bandCount;
    /**
     * Holds the previous and the newest height snapshot; currentRow names the row that the next
     * fetch overwrites.
     */
    int[][] bandHeights;
    int currentRow = 0;
    private int viewHeight;
    private int frameIndex = 0;
    int fftFlags;
    Thread drawThread;

    SurfaceHolder holder;

    public void setColor(int color) {
        paint.setColor(color);
    }

    public SpectrumSurface(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpectrumSurface(
            final Context context,
            final AttributeSet attrs,
            final int defStyle
    ) {
        super(context, attrs, defStyle);

        final TypedArray array =
                context.obtainStyledAttributes(attrs, StyleableAttrs.SpectrumBandAttrs, defStyle, 0);

        bandWidth = array.getDimensionPixelSize(0, bandWidth);
        bandSpacing = array.getDimensionPixelSize(1, bandSpacing);
        final int color = array.getColor(2, -8224126);
        array.recycle();

        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(bandWidth);
        paint.setStyle(Paint.Style.STROKE);

        holder = getHolder();
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);

    }

    void allocate() {
        dataBuffer = ByteBuffer.allocateDirect(bufferLength * 4);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        fftData = new float[bufferLength];
        updateFftFlags();
    }

    void updateFftFlags() {
        // In BASS, BASS_DATA_FFT256 returns 128 float bins, FFT512 returns 256 and FFT1024 returns
        // 512, so each flag fills exactly bufferLength floats; any other length throws.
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
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        // Each band takes bandWidth plus spacing on both sides; with 3 px bars, 1 px spacing and a
        // width of 500 px this gives 500 / 5 = 100 bands, so bufferLength becomes 128.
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
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            drawThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.interrupted()) {
                        if (!holder.getSurface().isValid()) {
                            continue;
                        }
                        Canvas canvas = holder.lockCanvas();
                        drawSpectrum(canvas);
                        holder.unlockCanvasAndPost(canvas);
                        try {
                            Thread.sleep(25);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                }
            });
            drawThread.start();
        } else {
            if (drawThread != null) {
                drawThread.interrupt();
            }
            drawThread = null;
        }
    }

    synchronized void drawSpectrum(Canvas canvas) {

        int ypadding = getPaddingBottom();
        if (frameIndex == 0) {
            dataBuffer.clear();
            if (dataBuffer.position() > 0) {
                dataBuffer.reset();
            }
            int channelId = PlayingService.Companion.getPlayer().getStreamHandle();
            if (channelId != 0) {
                BASS.BASS_ChannelGetData(channelId, dataBuffer, fftFlags);
                dataBuffer.asFloatBuffer().get(fftData);

                int maxHeight = viewHeight - ypadding - getPaddingTop();

                int bandIndex = 0,
                        dataIndex = 0;

                while (bandIndex < bandCount) {
                    // band edges are spread logarithmically over the FFT bins
                    int bandEdgeIndex = (int) Math.pow(2, bandIndex * 7 / (double) (bandCount - 1));
                    // Makes every band take at least one bin beyond the previous band; once the
                    // bins run out a band reads none, its height comes out as −4, and its bar is
                    // not drawn.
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
                    // The fourth root lifts quiet bins: with maxHeight 100, a peak of 0.0625 gives
                    // 0.5 × 1.6 × 100 − 4 = 76 px, and a peak of zero gives −4.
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

        // After row 0 is filled, currentRow is 1, so frame 0 gives a factor of |0 − 1| = 1 (the
        // old row 1) and frame 5 gives 0 (the new row 0); after row 1 is filled the factor climbs
        // from 0 to 1 instead, so each cycle ends on the newest snapshot.
        float scaleFactor = Math.abs(frameIndex / (float) (cycleLength - 1) - currentRow);
        for (int i = 0; i < bandCount; i++) {
            float barHeight = lerp(bandHeights[0][i], bandHeights[1][i], scaleFactor);

            if (barHeight > 0) {
                // The stride is bandWidth + 2 × bandSpacing, matching the band count; with 3 px
                // bars and 1 px spacing, x is 2, 7, 12 … plus the left padding, and the stroke is
                // centred on x.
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
        // frameIndex runs from 0 to cycleLength − 1 and then wraps to 0, so the next call fetches
        // again.
        if (frameIndex > cycleLength - 2) {
            frameIndex = 0;
        } else {
            frameIndex++;
        }
    }
    public static float lerp(float a, float b, float f) {
        return (a * (1.0f - f)) + (b * f);
    }
}
