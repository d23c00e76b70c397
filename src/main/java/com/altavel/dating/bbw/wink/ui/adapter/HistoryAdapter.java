/*
 * Binds saved AutoComplete entries into two-line simple_list_item_2 rows and reports a tapped
 * entry to a single listener. The rows keep the order of the list given to setData, since the
 * adapter does no sorting. The list is held by reference, so later changes to it show only after
 * another setData or notify call.
 */
package com.altavel.dating.bbw.wink.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.model.AutoComplete;

import java.util.ArrayList;
import java.util.List;

/**
 * Places searched before, newest first: the name over its address; a tap reports the entry.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {

    private List<AutoComplete> history = new ArrayList<>();
    private OnHistoryClickListener listener;

    public void setData(List<AutoComplete> history) {
        // null is turned into an empty list so the count and binding never meet null.
        this.history = history == null ? new ArrayList<>() : history;
        // Every row is redrawn because the whole list may have changed.
        notifyDataSetChanged();
    }

    public void setListener(OnHistoryClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AutoComplete address = history.get(position);
        holder.primary.setText(address.getPrimary());
        holder.secondary.setText(address.getSecondary());
        // The listener is looked up when the row is tapped, so setting it after binding still
        // works, and with no listener a tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onHistoryClick(address);
        });
    }

    @Override
    public int getItemCount() {
        return history.size();
    }

    public interface OnHistoryClickListener {
        void onHistoryClick(AutoComplete address);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView primary;
        final TextView secondary;

        Holder(View itemView) {
            super(itemView);
            // The two TextViews of simple_list_item_2: the place name above its address.
            primary = itemView.findViewById(android.R.id.text1);
            secondary = itemView.findViewById(android.R.id.text2);
        }
    }
}
