/*
 * Grid layout manager that sets its column count from the RecyclerView's width. On attach it keeps
 * a weak reference to the view and asks calculateSpanCount for a count. When ScreenUtils reports a
 * column width, that method scans nine counts from the current one and picks the count whose
 * column width is nearest. If the view has no width yet, a one-shot layout listener repeats the
 * calculation after layout.
 */
package com.mivorio.dev661033.app724090;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Copy of the last value given to setSpanCount; calculateSpanCount starts its scan from it.
     */
    protected int spanCount;
    /**
     * The weak reference does not keep a detached view alive; it holds null before attach and
     * after detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recalculated on every attach, starting from the current count.
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so calculateSpanCount returns its start value unchanged while detached.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    // Picks the span count (start .. start + 8) whose column width is closest to the configured one.
    protected final int calculateSpanCount(int start) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return start;
        }
        // A width of 0 means the view is not laid out yet, so the count is kept and the listener
        // recalculates after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return start;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.hasColumnWidth(context)) {
            int viewWidth = recyclerView.getWidth();
            // start must be at least 1. Example: column width 300 with start 2: on a 1080-wide
            // view, counts 2..5 give 540, 360, 270 and 216, so 4 is chosen.
            int columnWidth = ScreenUtils.getColumnWidth(context);
            int count = start;
            int lastDiff = Integer.MAX_VALUE;
            int minDiff = Integer.MAX_VALUE;
            // Column width falls as the count grows, so once the difference rises again it will
            // not shrink, and the scan stops; on equal differences the strict test keeps the
            // smaller count.
            for (int i = 0; i < 9; i++) {
                int candidate = start + i;
                int diff = Math.abs(viewWidth / candidate - columnWidth);
                if (diff < minDiff) {
                    count = candidate;
                    minDiff = diff;
                } else if (diff > lastDiff) {
                    return count;
                }
                lastDiff = diff;
            }
            return count;
        }
        return start;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once; before Jelly Bean the older method name
            // is the one available.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Applies the result to the view's current layout manager, which this cast requires to
            // be a GridLayoutManager.
            GridLayoutManager gridLayoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
