/*
 * Keeps the labels in an array that its inner adapter reads, and relies on the GridView's own
 * checked-item state as the only record of the selection. Each click refreshes the adapter so
 * every label restyles itself from isItemChecked. setSelectedList and getSelectedList convert
 * between a HashSet of positions and that checked state. Unless the layout XML sets them, the grid
 * uses single choice and three columns.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;

import java.util.HashSet;

/**
 * A grid of text labels to pick from, one at a time or, with android:choiceMode="multipleChoice",
 * several. Selected labels use the main-colour look.
 */
public class GridSelector extends GridView {

    /**
     * Namespace used to ask whether the layout XML gave the android attributes, so XML values win
     * over the defaults below.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private String[] labels = new String[0];
    private ItemSelectListener itemSelectListener;
    private final LabelAdapter adapter = new LabelAdapter();

    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    public GridSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs.getAttributeValue(ANDROID_NS, "choiceMode") == null) {
            setChoiceMode(CHOICE_MODE_SINGLE);
        }
        if (attrs.getAttributeValue(ANDROID_NS, "numColumns") == null) {
            setNumColumns(3);
        }
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            // The grid has already updated its checked state when this listener runs, so the
            // refresh draws the new selection before the listener hears of it.
            adapter.notifyDataSetChanged();
            if (itemSelectListener != null) {
                itemSelectListener.onItemSelected(position);
            }
        });
    }

    /**
     * Checked positions are kept, so a new array with a different order or length keeps selecting
     * by index, not by text.
     */
    public void setLabels(String[] labels) {
        this.labels = labels;
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the selection by these positions.
     */
    public void setSelectedList(HashSet<Integer> selected) {
        // Without this, picks from earlier calls would stay checked next to the new ones.
        clearChoices();
        for (Integer position : selected) {
            // In single-choice mode each call unchecks the others, so only one position of the set
            // survives, and HashSet order decides which.
            setItemChecked(position, true);
        }
        adapter.notifyDataSetChanged();
    }

    public HashSet<Integer> getSelectedList() {
        HashSet<Integer> selected = new HashSet<>();
        SparseBooleanArray checked = getCheckedItemPositions();
        // The array is null when the choice mode is none, which gives an empty set; it can also
        // keep unchecked positions with the value false, hence the valueAt test.
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                selected.add(checked.keyAt(i));
            }
        }
        return selected;
    }

    public void setItemSelectListener(ItemSelectListener listener) {
        this.itemSelectListener = listener;
    }

    private class LabelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view carries the previous label's look, so colour, background and
            // typeface are all set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.l_btn_grid_item, parent, false);
            }
            TextView label = convertView.findViewById(R.id.wrap_labels_item_text);
            boolean selected = isItemChecked(position);
            label.setText(labels[position]);
            label.setTextColor(getResources().getColor(selected ? android.R.color.white : R.color.f1a1a1a));
            label.setBackgroundResource(selected ? R.drawable.bg_main_color_bc : R.drawable.bg_white_f5c);
            label.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            return convertView;
        }
    }
}
