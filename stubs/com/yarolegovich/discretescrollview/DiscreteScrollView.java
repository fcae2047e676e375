// Stand-in for the DiscreteScrollView library (not served by any registry): a horizontal RecyclerView
// that snaps the nearest item to the centre and reports the centred item.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class DiscreteScrollView extends RecyclerView {

    /** The centred item after the first layout and after each scroll. */
    public interface OnItemChangedListener<T extends RecyclerView.ViewHolder> {
        void onCurrentItemChanged(T viewHolder, int adapterPosition);
    }

    /** Called while the items move from currentPosition towards newPosition. */
    public interface ScrollListener<T extends RecyclerView.ViewHolder> {
        void onScroll(float scrollPosition, int currentPosition, int newPosition, T currentHolder, T newHolder);
    }

    private final List<OnItemChangedListener> itemChangedListeners = new ArrayList<>();
    private final List<ScrollListener> scrollListeners = new ArrayList<>();
    private ScaleTransformer itemTransformer;
    private int currentPosition = NO_POSITION;
    private int pendingPosition = NO_POSITION;

    private final Runnable afterLayout = new Runnable() {
        @Override
        public void run() {
            if (!centreItems()) {
                applyItemTransformer();
                if (getScrollState() == SCROLL_STATE_IDLE) {
                    notifyCentredItem(false);
                }
            }
        }
    };

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setClipToPadding(false);
        new LinearSnapHelper().attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    notifyCentredItem(true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                applyItemTransformer();
                if (dx != 0) {
                    notifyScroll(dx);
                }
            }
        });
    }

    // The argument is ignored and the list always scrolls horizontally, unlike the library, which
    // can also lay the items out vertically.
    public void setOrientation(DSVOrientation orientation) {
        ((LinearLayoutManager) getLayoutManager()).setOrientation(LinearLayoutManager.HORIZONTAL);
    }

    public void setItemTransformer(ScaleTransformer transformer) {
        itemTransformer = transformer;
        applyItemTransformer();
    }

    public void addOnItemChangedListener(OnItemChangedListener listener) {
        itemChangedListeners.add(listener);
    }

    public void removeItemChangedListener(OnItemChangedListener listener) {
        itemChangedListeners.remove(listener);
    }

    public void addScrollListener(ScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void removeScrollListener(ScrollListener listener) {
        scrollListeners.remove(listener);
    }

    /** Jumps to the adapter position, centred. */
    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    /** Scrolls smoothly until the adapter position is centred. */
    @Override
    public void smoothScrollToPosition(int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        getLayoutManager().startSmoothScroll(scroller);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        removeCallbacks(afterLayout);
        post(afterLayout);
    }

    /** Pads both sides so the first and last items can reach the centre; true if it changed. */
    private boolean centreItems() {
        if (getChildCount() == 0) {
            return false;
        }
        int pad = Math.max(0, (getWidth() - itemWidth(getChildAt(0))) / 2);
        if (pad == getPaddingLeft() && pad == getPaddingRight()) {
            return false;
        }
        int target = pendingPosition != NO_POSITION ? pendingPosition : Math.max(currentPosition, 0);
        setPadding(pad, getPaddingTop(), pad, getPaddingBottom());
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(target, 0);
        return true;
    }

    private int itemWidth(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getWidth() + lp.leftMargin + lp.rightMargin;
    }

    private View centredChild() {
        View best = null;
        int centre = getWidth() / 2;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - centre);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    private void notifyCentredItem(boolean always) {
        View centre = centredChild();
        if (centre == null) {
            return;
        }
        int position = getChildAdapterPosition(centre);
        if (position == NO_POSITION || (!always && position == currentPosition)) {
            return;
        }
        currentPosition = position;
        pendingPosition = NO_POSITION;
        ViewHolder holder = getChildViewHolder(centre);
        for (OnItemChangedListener listener : new ArrayList<>(itemChangedListeners)) {
            listener.onCurrentItemChanged(holder, position);
        }
    }

    private void notifyScroll(int dx) {
        View centre = centredChild();
        if (centre == null || scrollListeners.isEmpty() || getAdapter() == null) {
            return;
        }
        int current = currentPosition != NO_POSITION ? currentPosition : getChildAdapterPosition(centre);
        int next = Math.max(0, Math.min(getAdapter().getItemCount() - 1, current + (dx > 0 ? 1 : -1)));
        if (current == NO_POSITION || next == current) {
            return;
        }
        float offset = ((centre.getLeft() + centre.getRight()) / 2f - getWidth() / 2f) / Math.max(1, itemWidth(centre));
        float scrollPosition = Math.max(-1f, Math.min(1f, -offset));
        ViewHolder currentHolder = findViewHolderForAdapterPosition(current);
        ViewHolder nextHolder = findViewHolderForAdapterPosition(next);
        for (ScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScroll(scrollPosition, current, next, currentHolder, nextHolder);
        }
    }

    private void applyItemTransformer() {
        if (itemTransformer == null) {
            return;
        }
        float centre = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float position = ((child.getLeft() + child.getRight()) / 2f - centre) / Math.max(1, itemWidth(child));
            itemTransformer.transformItem(child, position);
        }
    }
}
