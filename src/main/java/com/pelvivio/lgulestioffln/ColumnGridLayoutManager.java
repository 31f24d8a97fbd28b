/*
 * Adjusts a grid's span count in landscape so that item width stays close to what the requested
 * span count would give across the whole screen width. When the layout manager is attached to a
 * RecyclerView, it works out the count at once. If the view has not been measured yet, it
 * registers a one-shot global layout listener that reruns the calculation after layout. The
 * attached view is held only weakly and is cleared on detach, so the calculation does nothing
 * while detached.
 */
package com.pelvivio.lgulestioffln;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Starts empty so computeSpanCount returns its argument unchanged until onAttachedToWindow
     * stores the view.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * Mirrors the span count last applied through setSpanCount.
     */
    protected int spanCount;
    /**
     * The constructor argument is kept apart from the applied count so each recomputation searches
     * from the original value and not from an earlier result.
     */
    private final int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
    }

    // Picks the span count whose item width comes closest to the screen width divided by the given span count.
    protected final int computeSpanCount(final int spanCount) {
        int modifiedSpanCount = spanCount;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView != null) {
            boolean tryAgainLater = false;
            // A width of zero means layout has not happened yet, so the requested count is
            // returned for now and a listener repeats the calculation once the view has a size.
            if (recyclerView.getWidth() == 0) {
                tryAgainLater = true;
            } else {
                Context context = recyclerView.getContext();
                // In portrait the requested count is used unchanged.
                if (ScreenUtils.isLandscape(context)) {
                    int recyclerWidth = recyclerView.getWidth();
                    int screenWidth = ScreenUtils.getScreenWidth(context);
                    int modifiedItemWidth = screenWidth / spanCount;
                    int minErrorWidth = Integer.MAX_VALUE;
                    int minSpanCount = spanCount;
                    int lastErrorWidth = Integer.MAX_VALUE;
                    // Tries at most nine counts, from spanCount upward, and stops early once the
                    // error grows compared with the previous try. Example: screen width 1920,
                    // recycler width 1920, spanCount 3 gives a target of 640; 3 spans give error
                    // 0, 4 spans give 480 and error 160, so the loop breaks and 3 is kept.
                    for (int spanCountDelta = 0; spanCountDelta < 9; spanCountDelta++) {
                        int testSpanCount = spanCount + spanCountDelta;
                        int visualItemWidth = recyclerWidth / testSpanCount;
                        int errorWidth = Math.abs(visualItemWidth - modifiedItemWidth);
                        if (errorWidth < minErrorWidth) {
                            minErrorWidth = errorWidth;
                            minSpanCount = testSpanCount;
                        } else if (errorWidth > lastErrorWidth) {
                            break;
                        }
                        lastErrorWidth = errorWidth;
                    }
                    modifiedSpanCount = minSpanCount;
                } else {
                    modifiedSpanCount = spanCount;
                }
            }
            if (tryAgainLater) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            }
        }
        return modifiedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Must be stored before computeSpanCount runs, because that method reads the view from
        // this reference.
        recyclerRef = new WeakReference<>(recyclerView);
        // The search starts from the span count the caller asked for.
        setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Dropping the view makes any later computeSpanCount call return its input without
        // scheduling a listener.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the protected field in step with the value passed to GridLayoutManager.
        this.spanCount = spanCount;
    }

    /**
     * Removes itself on the first layout pass, then applies the recomputed count to the view's
     * layout manager. A fresh computeSpanCount call can register another listener if the width is
     * still zero.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean only the older removal method exists, hence the version check and
            // the suppressed deprecation warning.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }

}
