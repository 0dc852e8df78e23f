/*
 * Scroller whose five-argument startScroll multiplies the requested duration by a settable factor
 * and truncates it to int before passing it on; the default 1.0 changes nothing, and 2.0 turns 250
 * ms into 500 ms.
 */
package air.stellio.player.Views;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {
    private double durationScale = 1.0;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDurationScale(double scale) {
        durationScale = scale;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, (int) (duration * durationScale));
    }

}
