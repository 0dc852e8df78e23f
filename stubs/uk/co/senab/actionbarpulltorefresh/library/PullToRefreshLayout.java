/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (chrisbanes), because the library is
 * not served by any package registry. A FrameLayout whose pullable children hand their pulls to
 * the attacher set on it.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {
    private PullToRefreshAttacher attacher;
    private boolean allChildrenPullable;
    private View target;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher) {
        this.attacher = attacher;
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return attacher;
    }

    public boolean isRefreshing() {
        return attacher != null && attacher.isRefreshing();
    }

    /** Every child, also one added later, may be pulled. */
    public void addAllChildrenAsPullable() {
        allChildrenPullable = true;
    }

    private View childAt(float x, float y) {
        Rect rect = new Rect();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) continue;
            child.getHitRect(rect);
            if (rect.contains((int) x, (int) y)) return child;
        }
        return null;
    }

    private boolean pullable() {
        return attacher != null && allChildrenPullable && isEnabled();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pullable()) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) target = childAt(ev.getX(), ev.getY());
        return attacher.onInterceptTouchEvent(target != null ? target : this, ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pullable()) return super.onTouchEvent(ev);
        View view = target != null ? target : this;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            attacher.onInterceptTouchEvent(view, ev);
            return true;
        }
        if (!attacher.onTouchEvent(view, ev)) attacher.onInterceptTouchEvent(view, ev);
        return true;
    }
}
