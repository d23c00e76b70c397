/*
 * Binds place autocomplete predictions into the two-line rows of the platform's simple_list_item_2
 * layout and passes a tapped prediction to a single listener. setData replaces the whole list and
 * redraws every row. The list is held by reference, not copied.
 */
package com.altavel.dating.bbw.wink.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.ArrayList;
import java.util.List;

/**
 * Place search results: the place name over its address; a tap reports the prediction.
 */
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.Holder> {

    private List<AutocompletePrediction> predictions = new ArrayList<>();
    private OnPredictionClickListener listener;

    public void setData(List<AutocompletePrediction> predictions) {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never meet null.
        this.predictions = predictions == null ? new ArrayList<>() : predictions;
        // A full refresh is used because the new results have no positional relation to the old
        // ones.
        notifyDataSetChanged();
    }

    public void setListener(OnPredictionClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AutocompletePrediction prediction = predictions.get(position);
        // A null style returns the text with no spans marking the matched part of the query.
        holder.primary.setText(prediction.getPrimaryText(null));
        holder.secondary.setText(prediction.getSecondaryText(null));
        // The listener is read at tap time, so one set after binding still gets the tap, and with
        // none set the tap is ignored. The lambda captures the prediction bound at this position.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onPredictionClick(prediction);
        });
    }

    @Override
    public int getItemCount() {
        return predictions.size();
    }

    public interface OnPredictionClickListener {
        void onPredictionClick(AutocompletePrediction prediction);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView primary;
        final TextView secondary;

        Holder(View itemView) {
            super(itemView);
            // text1 and text2 are the two TextViews that simple_list_item_2 provides, name above
            // and address below.
            primary = itemView.findViewById(android.R.id.text1);
            secondary = itemView.findViewById(android.R.id.text2);
        }
    }
}
