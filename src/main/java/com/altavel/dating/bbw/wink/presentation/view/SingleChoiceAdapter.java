/*
 * Backs a single-choice list with a list of strings. getCount and getSize both report the list
 * size, getView fills one platform single-choice row per string, and removeItem drops an entry and
 * redraws the list.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of a single-choice list: one checkable text row per entry.
 */
public class SingleChoiceAdapter extends SelectableAdapter {

    private final Context context;
    /**
     * This is the list the caller passed in, so removeItem shrinks that same list.
     */
    private final List<String> items;

    public SingleChoiceAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    /**
     * Positions outside the list (e.g. -1 for "none") remove nothing.
     */
    @Override
    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so the ids of later rows shift down by one after a
        // removal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform single-choice row's root is a text view, which is what the cast below
            // relies on. A recycled row skips inflation and only gets new text.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        ((TextView) convertView).setText(items.get(position));
        return convertView;
    }
}
