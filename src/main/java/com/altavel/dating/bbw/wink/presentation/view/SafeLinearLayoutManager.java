package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.ActionCallback;

/**
 * A LinearLayoutManager that survives an adapter out of step with its data during layout: the
 * layout pass is dropped and onInconsistency runs (callers reload their list).
 */
public class SafeLinearLayoutManager extends LinearLayoutManager {

    private final ActionCallback onInconsistency;

    public SafeLinearLayoutManager(Context context, int orientation, boolean reverseLayout, ActionCallback onInconsistency) {
        super(context, orientation, reverseLayout);
        this.onInconsistency = onInconsistency;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("SafeLinearLayoutManager", "Inconsistent adapter during layout", e);
            // run after this layout pass, since the callback changes the adapter
            new Handler(Looper.getMainLooper()).post(onInconsistency::onAction);
        }
    }
}
