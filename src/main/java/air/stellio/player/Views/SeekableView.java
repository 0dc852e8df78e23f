/*
 * Contract for seek-style progress controls: setters for progress, secondary progress and maximum,
 * touch and enabled switches, per-index color filters, and a callbacks interface that reports
 * progress changes with a fromUser flag and the start and stop of tracking.
 */
package air.stellio.player.Views;

import android.graphics.ColorFilter;
import android.view.View;

public interface SeekableView {
    void setSecondaryProgress(int progress);
    void setProgress(int progress);
    void setMaxProgress(int max);
    void setFaded(boolean faded);
    boolean getTouchEnabled();
    void setTouchEnabled(boolean enabled);
    int getProgress();
    void setColorFilter(int index, ColorFilter filter);
    void setEnabled(boolean enabled);
    void setOnTouchListener(View.OnTouchListener listener);
    void setSeekableViewCallbacks(SeekableViewCallbacks callbacks);

    interface SeekableViewCallbacks {
        void onProgressChanged(SeekableView progress, int value, boolean fromUser);
        void onStartTracking(SeekableView progress);
        void onStopTracking(SeekableView progress);
    }


}
