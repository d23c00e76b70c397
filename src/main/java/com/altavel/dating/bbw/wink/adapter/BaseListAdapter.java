/*
 * Adapts a List to RecyclerView. onCreateViewHolder inflates the single layout into the shared
 * ViewHolder, and onBindViewHolder hands the item at each position, with that position, to the
 * subclass's bindItem. Replacing the list through setItems rebinds every row.
 */
package com.altavel.dating.bbw.wink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over a list, every row inflated from one layout; subclasses fill a row in
 * bindItem.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    private final Context context;
    private final int layoutId;
    /**
     * May be null, from the constructor or setItems; the adapter then reports zero rows, so
     * onBindViewHolder is never asked for an item.
     */
    private List<T> items;

    public BaseListAdapter(Context context, List<T> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    public abstract void bindItem(ViewHolder holder, T item, int position);

    public void setItems(List<T> items) {
        this.items = items;
        // This is a whole-list change notice, so every visible row is rebound rather than only the
        // items that differ.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bindItem(holder, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
