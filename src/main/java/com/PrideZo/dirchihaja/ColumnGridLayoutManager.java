/*
 * Grid layout manager that sets its column count from the width of the RecyclerView it is attached
 * to. The count passed through setSpanCount is kept as a base. On attach, and again after the
 * first layout if the view had no width yet, the count is recomputed from that base. It picks the
 * count whose column width is closest to a target derived from ScreenUtils.
 */
package com.PrideZo.dirchihaja;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Base count. Recomputed values go through super.setSpanCount, so this field keeps the
     * caller's value.
     */
    protected int columnCount;

    /**
     * Weak, so the manager does not keep a detached view alive. It is cleared on detach, which
     * makes computeSpanCount return the base.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // A count that a caller sets is the starting point for each recompute.
        columnCount = count;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        int newColumnCount = computeSpanCount(columnCount);
        super.setSpanCount(newColumnCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(final int defaultCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return defaultCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Not laid out yet: recompute once the layout is done.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return defaultCount;
        }

        final Context context = recyclerView.getContext();

        if (ScreenUtils.shouldAdaptColumns(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            // Tries at most 9 counts, from defaultCount up to defaultCount + 8.
            final int allowedDivergence = 9;

            final int basePanelWidth =
                    ScreenUtils.getBasePanelWidth(context);
            final int basePanelWidthTarget = basePanelWidth / defaultCount;

            // Pick the column count whose column width is closest to the target,
            // stopping as soon as the difference starts growing again.
            int columnCount = defaultCount;
            int bestColumnDelta = Integer.MAX_VALUE;
            int priorColumnDelta = bestColumnDelta;
            // Example: defaultCount 2 and a base panel width of 800 give a target of 400. At a
            // width of 1000, 2 columns give 500 (delta 100), 3 give 333 (delta 67, best) and 4
            // give 250 (delta 150), which is above the prior delta, so the loop stops and returns
            // 3.
            for (int i = 0; i < allowedDivergence; i++) {
                final int currentColumnCount = defaultCount + i;
                final int currentPanelWidth = recyclerViewWidth / currentColumnCount;
                final int currentColumnDelta =
                        Math.abs(currentPanelWidth - basePanelWidthTarget);
                if (currentColumnDelta < bestColumnDelta) {
                    columnCount = currentColumnCount;
                    bestColumnDelta = currentColumnDelta;
                } else if (currentColumnDelta > priorColumnDelta) {
                    break;
                }
                priorColumnDelta = currentColumnDelta;
            }

            return columnCount;
        } else {
            return defaultCount;
        }
    }

    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation") // for removeGlobalOnLayoutListener
        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Uses super.setSpanCount so the base count stays unchanged. If the width is still 0,
            // computeSpanCount registers a new listener.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
