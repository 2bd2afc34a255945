/*
 * Hosts a horizontal RecyclerView whose LinearSnapHelper settles one card in the middle, and keeps
 * currentIndex as the centred position. Three paths change it: the scroll listener once a drag or
 * fling comes to rest, setCurrentIndex for a jump, and smoothToPosition for an animated move. All
 * three go through select, which reports only real changes. Side padding of half the free width
 * lets the edge cards reach the centre, and it depends on setViewWidth receiving the card width.
 */
package com.taldetia.galleryview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A horizontal gallery of equally wide cards that snaps one card to the centre. Tapping the
 * centred card reports it; tapping a side card brings it to the centre.
 */
public class GalleryView extends FrameLayout {

    public interface OnCenterViewClickListener {
        void onCenterViewClick(View view, int position);
    }

    public interface OnSelectedItemChangedListener {
        void onSelectedItemChanged(View view, int position);
    }

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private int viewWidth;
    private int currentIndex;
    private OnCenterViewClickListener centerViewClickListener;
    private OnSelectedItemChangedListener selectedItemChangedListener;

    public GalleryView(Context context) {
        this(context, null);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // With the padding not clipped, neighbouring cards stay visible in the padded sides.
        recyclerView.setClipToPadding(false);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        snapHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Only a settled scroll counts, so cards passed mid-fling are never reported.
                if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    return;
                View center = snapHelper.findSnapView(layoutManager);
                if (center != null && rv.getChildAdapterPosition(center) != RecyclerView.NO_POSITION)
                    select(rv.getChildAdapterPosition(center));
            }
        });
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // The listener is set again on every attach because RecyclerView reuses views for
                // other positions; for the same reason the position is read at tap time.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = recyclerView.getChildAdapterPosition(v);
                        if (position == RecyclerView.NO_POSITION)
                            return;
                        // A tap on the centred card is reported; a tap on a side card scrolls it
                        // to the centre and selects it.
                        if (position == currentIndex) {
                            if (centerViewClickListener != null)
                                centerViewClickListener.onCenterViewClick(v, position);
                        } else {
                            smoothToPosition(position);
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the side padding lets the first and the last card sit in the centre too
        int padding = Math.max(0, (w - viewWidth) / 2);
        recyclerView.setPadding(padding, 0, padding, 0);
    }

    /** The width of one card, so that the gallery can centre it. */
    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
        // Before the first layout getWidth is 0, which gives padding 0 for any positive card
        // width; onSizeChanged sets the right padding once the size is known.
        int padding = Math.max(0, (getWidth() - viewWidth) / 2);
        recyclerView.setPadding(padding, 0, padding, 0);
        requestLayout();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
        // Keeps currentIndex within the new data; the reset to 0 is silent and does not scroll.
        if (adapter != null && currentIndex >= adapter.getItemCount())
            currentIndex = 0;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setOnCenterViewClickListener(OnCenterViewClickListener listener) {
        centerViewClickListener = listener;
    }

    public void setSelectedItemChangedListener(OnSelectedItemChangedListener listener) {
        selectedItemChangedListener = listener;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Centres the card at index at once. */
    public void setCurrentIndex(int index) {
        // Offset 0 is measured from the start padding, which is where a centred card begins, so
        // the card lands in the middle without a snap.
        layoutManager.scrollToPositionWithOffset(index, 0);
        select(index);
    }

    /** Scrolls the card at position to the centre. */
    public void smoothToPosition(int position) {
        View view = layoutManager.findViewByPosition(position);
        if (view != null) {
            // When the card is on screen, the snap helper gives the exact distance to centre it;
            // otherwise RecyclerView scrolls it into view.
            int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, view);
            recyclerView.smoothScrollBy(distance[0], distance[1]);
        } else {
            recyclerView.smoothScrollToPosition(position);
        }
        // The selection is recorded at once, before the animation ends. The idle callback then
        // selects the settled card, which does nothing when it is the same position.
        select(position);
    }

    private void select(int index) {
        // Selecting the current index again is not reported. The view passed to the listener is
        // null when that position is not laid out, as right after a jump.
        if (index == currentIndex)
            return;
        currentIndex = index;
        if (selectedItemChangedListener != null)
            selectedItemChangedListener.onSelectedItemChanged(layoutManager.findViewByPosition(index), index);
    }
}
