/*
 * Shows an error panel inside the parent of an anchor view, inflating the theme-chosen layout once
 * and then adding it to or removing it from that parent on demand. showDefault and showUnavailable
 * set the state and call attachAndRender, which attaches the panel if needed, reapplies the
 * current global color filter to its background and fills in the texts; hide takes the panel out
 * again. Title and subtitle may be set at any time, but they reach the screen only once the panel
 * exists.
 */
package air.stellio.player.Views;

import air.stellio.player.AbsMainActivity;
import air.stellio.player.R;
import air.stellio.player.Utils.ResourcesHelper;

import android.content.Context;
import android.graphics.ColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ErrorView {
    public final static int STATE_UNAVAILABLE = 1;
    public static final int STATE_DEFAULT = 3;

    private final LayoutInflater inflater;
    private ViewGroup container;
    private View anchor;
    private String title;
    private String subtitle;
    /**
     * Picks which texts attachAndRender writes; only STATE_DEFAULT and STATE_UNAVAILABLE are
     * handled, and any other value leaves the texts untouched.
     */
    private int state = STATE_DEFAULT;
    protected final boolean useColoredBackground;
    private ImageView backgroundView;
    /**
     * Stops repeated shows from adding the container to the parent a second time.
     */
    private boolean attached;

    public ErrorView(Context context, View anchor) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.anchor = anchor;

        useColoredBackground = ResourcesHelper.INSTANCE.getBooleanFromAttr(
                R.attr.error_bg_colored, context, false);
    }

    private void attachAndRender() {
        ViewGroup parent = (ViewGroup) anchor.getParent();

        // Inflated once with no parent and reused afterwards, so a title or subtitle set before
        // the first show is written when showDefault renders.
        if (container == null) {
            container = (ViewGroup) inflater.inflate(
                    ResourcesHelper.INSTANCE.resolveAttrResourceId(R.attr.error_layout, parent.getContext()), null);
        }
        if (!attached) {
            parent.addView(container);
            attached = true;
        }

        setBackgroundFilter(AbsMainActivity.Companion.getColorFilter());

        switch (state) {
            case STATE_DEFAULT: {
                renderText();
                break;
            }
            // Fixed string resources replace both texts here; the title and subtitle fields keep
            // their values and return on the next showDefault.
            case STATE_UNAVAILABLE: {
                ((TextView) container.findViewById(R.id.textErrorSubtitle))
                        .setText(R.string.extract_usb_for_continue);
                ((TextView) container.findViewById(R.id.textErrorTitle))
                        .setText(R.string.memory_unavalable);
                break;
            }
        }

    }

    private void renderText() {
        if (container != null) {
            if (subtitle != null) {
                ((TextView) container.findViewById(R.id.textErrorSubtitle)).setText(subtitle);
            }
            if (title != null) {
                ((TextView) container.findViewById(R.id.textErrorTitle)).setText(title);
            }
        }
    }

    public void setTitle(String t) {
        title = t;
        renderText();
    }

    public void setSubtitle(String st) {
        subtitle = st;
        renderText();
    }

    public void showUnavailable() {
        state = STATE_UNAVAILABLE;
        attachAndRender();
    }

    public void setBackgroundFilter(ColorFilter filter) {
        // Does nothing when the theme did not ask for a colored background or nothing is inflated
        // yet; the background image view is looked up once and cached.
        if (useColoredBackground && container != null) {
            if (backgroundView == null) {
                backgroundView = (ImageView) container.findViewById(R.id.linearBackground);
            }
            backgroundView.setColorFilter(filter);
            backgroundView.invalidate();
        }
    }

    public void showDefault() {
        state = STATE_DEFAULT;
        attachAndRender();
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) anchor.getParent();
        if (container != null) {
            parent.removeView(container);
        }
        attached = false;
    }


}
