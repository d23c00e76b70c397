/*
 * Lays out labels left to right and starts a new row whenever the width left in the current row is
 * smaller than the next child, each row being as tall as its tallest child. Labels are inflated
 * from a layout resource, one per string or key-value item, and clickable string labels record
 * their selection by child index in one set that callers read through getSelectedList. Radio mode
 * keeps at most one index after a click. setSelectedList only affects styling if it is called
 * before setLabels, because labels are styled once, when they are inflated.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.StyleAttrs;
import com.altavel.dating.bbw.wink.model.KeyValue;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.HashSet;
import java.util.List;

public class LabelLayout extends ViewGroup {
    /**
     * These stay 0 when the view is built without attrs, and setBackgroundResource(0) then removes
     * the label background.
     */
    private int selectedBackgroundRes, unselectedBackgroundRes;
    private int unselectedTextColor;
    private OnSelectedListener listener;
    private int textLayoutRes = R.layout.info_grid_item, keyValueLayoutRes = R.layout.info_grid_item;

    private boolean radioMode = false;
    /**
     * Holds child indices, which match item positions because setLabels removes every child before
     * adding one per item in order.
     */
    private HashSet<Integer> selectedList = new HashSet<>();

    public LabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            // Attributes are read by index into StyleAttrs.WrappedLabelLayout, so the indices 0 to
            // 4 must follow that array's order. Without attrs the layouts keep their defaults and
            // the other resources stay 0.
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleAttrs.WrappedLabelLayout, 0, 0);
            unselectedBackgroundRes = a.getResourceId(4, R.drawable.bg_white_f8c);
            selectedBackgroundRes = a.getResourceId(2, R.drawable.bg_white_f8c);
            keyValueLayoutRes = a.getResourceId(3, R.layout.info_grid_item);
            textLayoutRes = a.getResourceId(1, R.layout.info_grid_item);
            unselectedTextColor = a.getColor(0, getResources().getColor(R.color.f1a1a1a));
            a.recycle();
        }
    }

    public LabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelLayout(Context context) {
        this(context, null);
    }

    /**
     * Uses the same wrapping rule as layoutChildren. With a frame width of 300 and children of
     * widths 120, 120 and 120 and heights 40, 50 and 30, the first two fit (300 to 180 to 60), the
     * third wraps at 60 < 120 and adds 50, and the result is padding + 50 + 30.
     */
    private int measureHeight(int measureWidth) {
        int frameWidth = measureWidth - getPaddingLeft() - getPaddingRight();
        int lineWidth = frameWidth;
        int frameHeight = getPaddingTop() + getPaddingBottom();
        int biggerHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // A child wider than the frame still goes on its row and drives lineWidth negative, so
            // the next child always wraps.
            if (lineWidth < width) {
                frameHeight += biggerHeight;
                biggerHeight = 0;
                lineWidth = frameWidth;
            }
            lineWidth -= width;
            biggerHeight = Math.max(height, biggerHeight);
        }
        frameHeight += biggerHeight;
        return frameHeight;
    }

    /**
     * Reads the measured width and the child sizes, so it depends on onMeasure having run first.
     */
    private void layoutChildren() {
        int count = getChildCount();

        int frameWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int lineWidth = frameWidth;
        int nowHeight = getPaddingTop();
        int nowWidth = getPaddingLeft();
        int biggerHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // GONE children take up no space and do not move the cursor.
            if (child == null || (child.getVisibility() == View.GONE)) {
                continue;
            }

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (lineWidth < width) {
                nowHeight += biggerHeight;
                nowWidth = getPaddingLeft();
                biggerHeight = 0;
                lineWidth = frameWidth;
            }
            layoutChild(child, nowWidth, nowHeight, width, height);
            nowWidth += width;
            lineWidth -= width;
            biggerHeight = Math.max(biggerHeight, height);
        }
    }

    /**
     * The coordinates are relative to this view, with padding already included by the caller.
     */
    private void layoutChild(View child, int lf, int tp, int width, int height) {
        child.layout(lf, tp, width + lf, height + tp);
    }

    /**
     * The selected text color is a fixed resource, while the unselected color comes from the
     * attribute, so only the unselected look can be styled from XML.
     */
    private void setLabelSelected(TextView label) {
        label.setTextColor(getResources().getColor(R.color.f1a1a1a));
        label.setBackgroundResource(selectedBackgroundRes);
        label.setTypeface(Typeface.DEFAULT_BOLD);
    }

    private void setLabelUnselected(TextView label) {
        label.setTextColor(unselectedTextColor);
        label.setBackgroundResource(unselectedBackgroundRes);
        label.setTypeface(Typeface.DEFAULT_BOLD);
    }


    /**
     * Returns the live set, so callers see later clicks and anything they change reaches this
     * view.
     */
    public HashSet<Integer> getSelectedList() {
        return selectedList;
    }

    /**
     * The bounds passed in are ignored, and positions come only from the measured sizes.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutChildren();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            // measureChild takes this view's padding into account, so each child is measured
            // against the inner width.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

        // height is computed from the wrapped children unless it is exact
        if (heightMode == MeasureSpec.AT_MOST ||
                heightMode == MeasureSpec.UNSPECIFIED) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            final int height = measureHeight(widthSize);
            // Forces the computed wrapped height as an exact size, so wrap_content fits the rows
            // instead of the parent's limit.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setLabels(String[] items) {
        // When AppHelper.isEmptyValue rejects the array, the current children stay as they are.
        if (!AppHelper.isEmptyValue(items)) {
            removeAllViews();
            LayoutInflater inflate = LayoutInflater.from(LabelLayout.this.getContext());
            for (int i = 0; i < items.length; i++) {
                String item = items[i];
                View grid = inflate.inflate(keyValueLayoutRes, null);
                final TextView label = (TextView) grid.findViewById(R.id.wrap_labels_item_text);
                label.setText(item);
                if (selectedList.contains(i)) {
                    label.setSelected(true);
                    setLabelSelected(label);
                } else {
                    label.setSelected(false);
                    setLabelUnselected(label);
                }
                // Captured for the click handler and equal to this label's child index.
                final int position = i;
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (radioMode) {
                            // single selection of radio box
                            int index = -1;
                            // A previous index is found only when the set holds exactly one entry.
                            // Otherwise index stays -1, and no earlier label is restyled before
                            // the set is cleared.
                            if (selectedList.size() == 1) {
                                for (int i : selectedList) {
                                    index = i;
                                }
                            }
                            // Clicking the label that is already selected changes nothing, so
                            // radio mode cannot clear its selection. The listener still fires.
                            if (index != position) {
                                if (index >= 0) {
                                    // Relies on child index and item position being the same.
                                    TextView lastLabel = (TextView) getChildAt(index)
                                            .findViewById(R.id.wrap_labels_item_text);
                                    setLabelUnselected(lastLabel);
                                }
                                selectedList.clear();
                                selectedList.add(position);
                                setLabelSelected(label);
                            }
                        } else {
                            // In multi-select mode the view's selected flag decides the toggle: a
                            // first click selects the label and adds the position, and a second
                            // click unselects it and removes the position.
                            label.setSelected(!label.isSelected());
                            if (label.isSelected()) {
                                setLabelSelected(label);
                                selectedList.add(position);
                            } else {
                                setLabelUnselected(label);
                                // The int is autoboxed, so HashSet.remove deletes by value rather
                                // than by index.
                                selectedList.remove(position);
                            }
                        }
                        // Runs after every click, including radio clicks that changed nothing. The
                        // listener then reads getSelectedList.
                        if (listener != null) {
                            listener.onSelectionChanged();
                        }
                    }
                });
                addView(grid);
            }
        }
    }

    public void setOnSelectedListener(OnSelectedListener l) {
        this.listener = l;
    }

    /**
     * Takes effect on the next click and does not trim entries already in the set.
     */
    public void setRadioMode(boolean single) {
        this.radioMode = single;
    }

    /**
     * Copies into the existing set, so references handed out by getSelectedList stay valid. Labels
     * already shown are not restyled.
     */
    public void setSelectedList(HashSet<Integer> items) {
        this.selectedList.clear();
        selectedList.addAll(items);
    }

    /**
     * Only null is skipped, so an empty array clears all children. These labels get no click
     * handling.
     */
    public void setStaticLabels(String[] items) {
        if (items != null) {
            removeAllViews();
            LayoutInflater inflate = LayoutInflater.from(LabelLayout.this.getContext());

            for (String item : items) {
                View grid = inflate.inflate(textLayoutRes, null);
                ((TextView) grid.findViewById(R.id.info_item_text)).setText(item);
                addView(grid);
            }
        }
    }

    /**
     * Makes one key and value row per item. For name "Age" and value 30 the texts are "Age-" and
     * "30". String concatenation turns a null value into "null".
     */
    public void setLabels(List<KeyValue> items) {
        if (!AppHelper.isEmptyValue(items)) {
            removeAllViews();
            LayoutInflater inflate = LayoutInflater.from(LabelLayout.this.getContext());
            for (int i = 0; i < items.size(); i++) {
                String key = items.get(i).name + "-";
                String value = "" + items.get(i).value;

                View grid = inflate.inflate(keyValueLayoutRes, null);
                TextView textView = (TextView) grid.findViewById(R.id.info_item_key);
                TextView labelView = (TextView) grid.findViewById(R.id.info_item_text);

                textView.setText(key);
                labelView.setText(value);
                addView(grid);
            }
        }
    }

    /**
     * Carries no arguments, so implementations read the current state from getSelectedList.
     */
    public interface OnSelectedListener {
        void onSelectionChanged();
    }
}
