/*
 * An abstract View base that, when detached from the window, interrupts and drops the thread held
 * in invalidateThread. Subclasses can call stopInvalidating themselves, and it does nothing when
 * the field is null or the thread is already interrupted.
 */
package air.stellio.player.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

abstract public class InvalidateView extends View {

    private Thread invalidateThread;

    public InvalidateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        };
    }

    protected void stopInvalidating() {
        if (invalidateThread != null && !invalidateThread.isInterrupted()) {
            invalidateThread.interrupt();
            invalidateThread = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopInvalidating();
    }
}
