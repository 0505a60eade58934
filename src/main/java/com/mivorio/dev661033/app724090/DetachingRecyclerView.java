/*
 * Extends RecyclerView so that detaching it from its window also drops its adapter, removing and
 * recycling the child views it was showing.
 */
package com.mivorio.dev661033.app724090;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing views; after the view is attached again,
        // an adapter has to be set before any items show.
        swapAdapter(null, true);
    }
}
