package com.lanteren.jordandev;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that computes the span count based on available spacing.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Tries at most nine span counts: minSpanCount through minSpanCount + 8.
     */
    private static final int MAX_SPAN_COUNT_ATTEMPTS = 9;
    protected int spanCount;
    /**
     * This is a weak reference so the layout manager does not keep a detached RecyclerView alive;
     * it is cleared in onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * @see GridLayoutManager#GridLayoutManager(Context, int)
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * @return the optimal span count based on the recyclerview's available width. Never returns less than <code>minSpanCount</code>.
     */
    protected final int computeSpanCount(final int minSpanCount) {
        // Outside landscape the result is always minSpanCount.
        int result = minSpanCount;
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return result;
        }

        // Each call made before layout adds its own listener; each listener removes itself after
        // its first callback.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet, so register for another laying out pass
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return result;
        }

        final Context context = recyclerView.getContext();
        if(DisplayUtils.isLandscape(context)) {
            final int availableWidth = recyclerView.getWidth();

            // The ideal spanCount is one where cells are of equal width (= width of screen / spanCount).
            // This computes the optimal number of spans. Start with an initial optimal width, iteratively adding spaces while width is optimal
            final int idealWidth = DisplayUtils.getScreenWidth(context)/minSpanCount;

            int lastOptimalCandidateSpanCount = minSpanCount;
            int lastOptimalCandidateWidthDiff = Integer.MAX_VALUE;
            int previousCandidateWidthDiff = Integer.MAX_VALUE;
            for(int i = 0; i < MAX_SPAN_COUNT_ATTEMPTS; i++) {
                int candidateSpanCount = minSpanCount + i;
                int candidateColumnWidth = availableWidth / candidateSpanCount;
                int candidateWidthDiff = Math.abs(candidateColumnWidth - idealWidth);
                if(candidateWidthDiff < lastOptimalCandidateWidthDiff) {
                    // This column witdh is better than the previous
                    lastOptimalCandidateWidthDiff = candidateWidthDiff;
                    lastOptimalCandidateSpanCount = candidateSpanCount;
                } else if (candidateWidthDiff > previousCandidateWidthDiff) {
                    // This column width is worse than the previous, stop here
                    return lastOptimalCandidateSpanCount;
                }

                previousCandidateWidthDiff = candidateWidthDiff;
            }

            return lastOptimalCandidateSpanCount;

        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // The current span count is passed as the minimum, so recomputing on attach never lowers
        // it.
        final int spanCount = computeSpanCount(this.spanCount);
        this.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps the field in step so later recomputations start from the span count actually in
        // use.
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    /**
     * Watches for the recyclerview view to be laid out, then attempts to recompute span count to match the view's actual width.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Attempt to compute span count again
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
