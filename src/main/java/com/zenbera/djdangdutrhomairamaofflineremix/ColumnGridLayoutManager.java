/*
 * Grid layout manager that, once attached to a RecyclerView, may raise its column count so each
 * column comes close to the width the requested count would give across the full screen, when
 * DisplayHelper.shouldFitColumns allows it. If the view has no width yet, the fit is retried after
 * the next global layout.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the manager does not keep a detached view alive; cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The requested count, kept apart from the fitted count that is passed to the superclass.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * One-shot listener: it removes itself, using the removal method the running API level offers,
     * and then refits.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN /* API 16 */) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * Tries numColumns up to numColumns + 8 and keeps the count whose column width is nearest the
     * target, stopping once the gap grows; it never returns fewer than numColumns. For example, a
     * 1080-wide screen and numColumns 2 give a target of 540; a view 1600 wide gives gaps of 260
     * for 2, 7 for 3 and 140 for 4, so the loop stops and returns 3.
     */
    protected final int calculateSpanCount(int numColumns) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return numColumns;
        }
        if (recyclerView.getWidth() == 0) {
            // not laid out yet, recalculate once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return numColumns;
        }
        Context context = recyclerView.getContext();
        if (DisplayHelper.shouldFitColumns(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int targetColumnWidth = DisplayHelper.getScreenWidth(context) / numColumns;
            int bestRemainder = Integer.MAX_VALUE;
            int bestSpanCount = numColumns;
            int previousRemainder = Integer.MAX_VALUE;
            for (int i = 0; i < 9; ++i) {
                int candidateSpanCount = numColumns + i;
                int remainder = Math.abs(recyclerViewWidth / candidateSpanCount - targetColumnWidth);
                if (remainder < bestRemainder) {
                    bestRemainder = remainder;
                    bestSpanCount = candidateSpanCount;
                } else {
                    if (remainder > previousRemainder) {
                        break;
                    }
                }
                previousRemainder = remainder;
            }
            return bestSpanCount;
        }
        return numColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // With the reference cleared, calculateSpanCount returns the requested count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded so each fit starts from the count given to the constructor or by a caller. The
        // fits apply their result through super.setSpanCount, so a fitted count is not recorded.
        this.spanCount = spanCount;
    }
}
