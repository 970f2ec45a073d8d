/*
 * Grid layout manager that raises its column count on wide layouts so each column stays near the
 * width the base count would give across the full screen. setSpanCount stores the base count.
 * Attaching to a window records the RecyclerView weakly and applies a computed count through the
 * superclass, which leaves the base intact. If the view has no width yet, a listener recomputes
 * the count after the next layout pass.
 */
package com.ixrerio.hassouneh;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Removes itself before recomputing, so each instance runs for only one layout pass.
     */
    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean; older versions need
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Goes through super so the stored base count stays the starting point.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected int spanCount;

    /**
     * Held weakly so the manager does not keep the view alive; cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int minSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        int spanCount;
        // With no view, or a non-wide layout, the result is simply minSpanCount.
        if (recyclerView == null) {
            spanCount = minSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // not laid out yet; recalculate once the layout pass is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            spanCount = minSpanCount;
        } else {
            Context context = recyclerView.getContext();
            if (! DisplayUtils.isWideLayout(context)) {
                spanCount = minSpanCount;
            } else {
                int width = recyclerView.getWidth();
                // Column width the base count would give across the whole screen.
                int targetWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;
                spanCount = minSpanCount;
                int minDiff = Integer.MAX_VALUE;
                int prevDiff = minDiff;
                int i = 0;
                // pick the span count whose column width is closest to the target width
                while (i < 9) {
                    // Tries at most nine counts from minSpanCount upward and stops once the
                    // difference grows. Example: minSpanCount 2 and screen 800 give target 400;
                    // width 1300 gives 650 (diff 250), 433 (diff 33), then 325 (diff 75, above 33,
                    // stop), so 3.
                    int testSpanCount = minSpanCount + i;
                    int testDiff = Math.abs(width / testSpanCount - targetWidth);
                    // Only a strictly smaller difference replaces the best, so ties keep the
                    // smaller count.
                    if (testDiff < minDiff) {
                        minDiff = testDiff;
                        spanCount = testSpanCount;
                    } else if (testDiff > prevDiff) {
                        break;
                    }
                    prevDiff = testDiff;
                    i++;
                }
            }
       }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // After detaching, recalculations fall back to the base count until the manager is
        // attached again.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrored so recalculations start from the base span count that was set. They set the
        // computed count through super, which leaves this base alone.
        this.spanCount = spanCount;
    }
}
