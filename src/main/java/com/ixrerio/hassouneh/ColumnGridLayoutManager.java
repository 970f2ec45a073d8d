package com.ixrerio.hassouneh;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On wide layouts this adds columns so each column stays close to screen width divided by the base
 * span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * One-shot listener: it removes itself, then recalculates once the RecyclerView has a real
     * width.
     */
    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            // removeOnGlobalLayoutListener only exists from API 16. Older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < 16)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected int spanCount;

    /**
     * A weak reference keeps the manager from holding a detached RecyclerView. It is cleared in
     * onDetachedFromWindow.
     */
    protected WeakReference recyclerViewRef;

    public ColumnGridLayoutManager(Context paramContext, int paramInt) {
        super(paramContext, paramInt);
        this.recyclerViewRef = new WeakReference(null);
    }

    protected final int calculateSpanCount(int minSpanCount) {
        RecyclerView recyclerRef = (RecyclerView)this.recyclerViewRef.get();
        int spanCount;
        if (recyclerRef == null) {
            spanCount = minSpanCount;
        } else if (recyclerRef.getWidth() == 0) {
            // not laid out yet; recalculate once the layout pass is done
            recyclerRef.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerRef));
            spanCount = minSpanCount;
        } else {
            Context context = recyclerRef.getContext();
            if (! DisplayUtils.isWideLayout(context)) {
                spanCount = minSpanCount;
            } else {
                int screenWidth = recyclerRef.getWidth();
                // minSpanCount must be above zero here. Example: screen 1200 and base 2 gives a
                // target of 600 per column.
                int minWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;
                spanCount = minSpanCount;
                int minDiff = Integer.MAX_VALUE;
                int prevMinDiff = minDiff;
                int i = 0;
                // pick the span count whose column width is closest to the target width
                while (i < 9) {
                    int testSpanCount = minSpanCount + i;
                    int testDiff = Math.abs(screenWidth / testSpanCount - minWidth);
                    if (testDiff < minDiff) {
                        minDiff = testDiff;
                        spanCount = testSpanCount;
                    } else if (testDiff > prevMinDiff) {
                        break;
                    }
                    prevMinDiff = testDiff;
                    i++;
                }
            }
       }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView paramRecyclerView) {
        super.onAttachedToWindow(paramRecyclerView);
        // Must be set before calculateSpanCount, which reads it.
        this.recyclerViewRef = new WeakReference(paramRecyclerView);
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView paramRecyclerView, RecyclerView.Recycler paramRecycler) {
        super.onDetachedFromWindow(paramRecyclerView, paramRecycler);
        this.recyclerViewRef = new WeakReference(null);
    }

    @Override
    public void setSpanCount(int paramInt) {
        super.setSpanCount(paramInt);
        // Mirrored so recalculations start from the base span count that was set. They set the
        // computed count through super, which leaves this base alone.
        this.spanCount = paramInt;
    }
}
