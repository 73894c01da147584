/*
 * Passes this view's vertical drags to a nested-scrolling parent before and after the page itself
 * scrolls. onTouchEvent keeps lastY and nestedOffsetY across the events of one gesture. A down
 * event resets the offset and starts a vertical nested scroll; a move event offers the distance to
 * the parent, lets the page scroll, then offers the parent what is left; any other action ends the
 * nested scroll. Every NestedScrollingChild method forwards to the single childHelper, which holds
 * the parent that startNestedScroll found.
 */
package freedom.theanarch.org.freedom.Handlers;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that reports its vertical drags as nested scrolls, so a CoordinatorLayout parent can
 * move the AppBarLayout away with the page and back.
 */
public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Field initializers run before the constructor body, so the helper already exists when the
     * constructor calls setNestedScrollingEnabled.
     */
    private NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);
    /**
     * Reused on every move; index 1 is how far the parent moved this view in its window during the
     * last dispatch.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Index 1 is how much of the offered vertical distance the parent took in the pre-scroll.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * The previous event's y, corrected for any shift the parent made, so that the next delta
     * measures only the finger's movement.
     */
    private int lastY;
    /**
     * The total shift the parent has made during the current gesture; every later event of the
     * gesture is moved back by it.
     */
    private int nestedOffsetY;

    public NestedWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy, so that offsetting it leaves the caller's event unchanged; it is recycled before
        // returning.
        MotionEvent event = MotionEvent.obtain(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int eventY = (int) ev.getY();
        // The parent moves this view while it scrolls, so the event is shifted back by that much
        // before the page sees it.
        event.offsetLocation(0, nestedOffsetY);
        boolean result;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, with lastY 500 and eventY 470
                // the delta is 30.
                int deltaY = lastY - eventY;
                // The parent takes its share first (the app bar hides or shows), then the page
                // scrolls, then the parent gets what the page left.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // If the parent takes 20 of the 30 (the app bar hides), only 10 is left for
                    // the page and for the later dispatch.
                    deltaY -= scrollConsumed[1];
                    event.offsetLocation(0, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // The view moved by scrollOffset[1], so the next event's y is measured from the
                // view's new place.
                lastY = eventY - scrollOffset[1];
                int oldY = getScrollY();
                result = super.onTouchEvent(event);
                // What the page actually scrolled; the rest goes to the parent as unconsumed. With
                // 10 offered and 4 scrolled, the parent gets 6.
                int scrolledY = getScrollY() - oldY;
                if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, scrollOffset)) {
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastY -= scrollOffset[1];
                }
                break;
            default:
                // Up, cancel and pointer events all land here and end the nested scroll.
                stopNestedScroll();
                result = super.onTouchEvent(event);
        }
        event.recycle();
        return result;
    }

    /**
     * From here down, each method only forwards to childHelper.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
