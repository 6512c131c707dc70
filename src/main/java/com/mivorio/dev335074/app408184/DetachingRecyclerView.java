package com.mivorio.dev335074.app408184;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that removes its adapter when it is detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The adapter is not put back on reattach, so a view that is attached again needs its adapter
     * set again.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // swap the adapter out so the views it holds are released
        swapAdapter(null, true);
    }
}
