package net.talvivex.bellangel.adam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, raises the span count so each column's width comes close to the screen width
 * divided by the current span count. It tries at most 8 extra columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

        protected int spanCount;
        protected final int targetSpanCount;
        protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

        public ColumnGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
            targetSpanCount = spanCount;
        }

        protected final int computeSpanCount(final int targetSpanCount) {
            RecyclerView recyclerView = recyclerViewRef.get();
            if (recyclerView == null) {
                return targetSpanCount;
            }

            // Before the first layout the width is 0, so the computation is repeated once layout
            // has run.
            if (recyclerView.getWidth() == 0) {
                // in the current state, the width of the view hierarchy
                // isn't determined, so the calculations can not be made;
                // therefore, add a listener to initialise when the width
                // has been determined
                ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
                return targetSpanCount;
            }

            Context context = recyclerView.getContext();
            if (ScreenUtils.isLargeScreen(context)) {
                // the current width of the entire row, shared by all columns
                int rowWidth = recyclerView.getWidth();

                // our desired column width: the screen width divided by the target column count
                int wantedColumnWidth = ScreenUtils.getScreenWidth(context) / targetSpanCount;
                int lowestDiff = Integer.MAX_VALUE;
                int lowestDiffCount = targetSpanCount;
                int previousDiff = Integer.MAX_VALUE;
                // find where the difference is the least between the actual column width and the
                // desired column width; if difference is growing, we know that no better match
                // follows and select the best match found so far
                for (int i = 0; i < 9; i++) {
                    // Example: row 1600, screen 800, span 2 gives a wanted width of 400. Two
                    // columns give 800 (diff 400), 3 give 533 (133), 4 give 400 (0), and 5 give
                    // 320 (80). The diff grows, so 4 is returned.
                    int currentTotal = targetSpanCount + i;
                    int currentColumnWidth = rowWidth / currentTotal;
                    int diff = Math.abs(currentColumnWidth - wantedColumnWidth);
                    if (diff < lowestDiff) {
                        lowestDiff = diff;
                        lowestDiffCount = currentTotal;
                    } else if (diff > previousDiff) {
                        return lowestDiffCount;
                    }
                    // store only the previous
                    previousDiff = diff;
                }
                return lowestDiffCount;
            }
            return targetSpanCount;
        }

        @Override
        public void onAttachedToWindow(RecyclerView view) {
            super.onAttachedToWindow(view);
            recyclerViewRef = new WeakReference<>(view);
            // The span count given to the constructor is passed as the base, so a recompute after
            // a re-attach gives the same count.
            setSpanCount(computeSpanCount(targetSpanCount));
        }

        @Override
        public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
            super.onDetachedFromWindow(view, recycler);
            recyclerViewRef = new WeakReference<>(null);
        }

        @Override
        public void setSpanCount(int spanCount) {
            super.setSpanCount(spanCount);
            this.spanCount = spanCount;
        }

        protected final class GlobalLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {

            private RecyclerView recyclerView;

            public GlobalLayoutListener(final RecyclerView recyclerView) {
                this.recyclerView = recyclerView;
            }

            @Override
            public final void onGlobalLayout() {
                // removeOnGlobalLayoutListener only exists from API 16 (JELLY_BEAN). Removing the
                // listener first makes it fire once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(targetSpanCount));
            }
        }
    }
