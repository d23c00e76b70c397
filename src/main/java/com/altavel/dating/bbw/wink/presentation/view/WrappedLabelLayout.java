/*
 * Arranges selectable text labels as a ViewGroup that flows children left to right and wraps to a
 * new row when the next child does not fit the remaining width. setLabels inflates one clickable
 * item per string and styles it from selectedList, which holds label positions. Clicks update that
 * set either as a single choice in radio mode or as independent toggles, then notify the
 * SelectionListener. setStaticLabels instead fills the group from the selected item layout with no
 * click handling. computeFlowHeight, used by onMeasure, and layoutChildren follow the same
 * row-breaking rule.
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
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.HashSet;

/**
 * Used for placing view in the flowing layout, which is typically used for showing
 * interchangeable the text views
 */
public class WrappedLabelLayout extends ViewGroup {

    /**
     * Holds the positions of selected labels in setLabels order. getSelectedList returns this live
     * set, not a copy.
     */
    private HashSet<Integer> selectedList = new HashSet<>();

    private int labelItemLayout;
    private int selectedLabelItemLayout;
    private int unselectedTextColor;
    private int labelSelectedBackground;
    private int labelUnselectedBackground;

    private SelectionListener onSelectedListener;
    private boolean radioMode = false;

    public WrappedLabelLayout(Context context) {
        this(context, null);
    }

    public WrappedLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrappedLabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read only on the XML path. With null attrs, the layout, background and
        // color fields keep their default of 0.
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(
                    attrs, StyleAttrs.WrappedLabelLayout, 0, 0);

            labelUnselectedBackground = ta.getResourceId(4, R
                            .drawable.bg_white_f5c);
            labelSelectedBackground = ta.getResourceId(2, R.drawable
                            .bg_main_color_bc);

            labelItemLayout = ta.getResourceId(3, R
                    .layout.l_btn_grid_item);
            selectedLabelItemLayout = ta.getResourceId(1,
                    R.layout.l_btn_grid_sel_item);
            unselectedTextColor = ta.getColor(0,
                    getResources().getColor(R.color.f1a1a1a)
            );
            // Recycled after the last read, so the TypedArray must not be touched afterwards.
            ta.recycle();

        }
    }

    /**
     * Repeats the row breaking of layoutChildren to find the total height for a given width,
     * including vertical padding. With no padding, width 300 and children of 120x40, 120x50 and
     * 100x40, the first two share a row of height 50 and leave 60. The third child then wraps, so
     * the result is 50 + 40 = 90.
     */
    private int computeFlowHeight(int specifiedWidth) {
        int flowH = getPaddingTop() + getPaddingBottom();
        int lineH = 0;
        int availableWidth = specifiedWidth - getPaddingLeft() - getPaddingRight();
        int remainingWidth = availableWidth;
        int childCount = getChildCount();
        View v;
        for (int i = 0; i < childCount; i++) {
            v = getChildAt(i);
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            // A child wider than the whole available width still gets a row of its own; it is not
            // shrunk.
            if (remainingWidth < w) {
                flowH += lineH;
                remainingWidth = availableWidth;
                lineH = 0;
            }
            remainingWidth -= w;
            lineH = Math.max(h, lineH);
        }
        // Adds the last row, which the loop never closes. With no children, only the padding is
        // returned.
        flowH += lineH;
        return flowH;
    }

    /**
     * Reads the measured width from onMeasure, so it must run after measuring. GONE and null
     * children take no space.
     */
    private void layoutChildren() {
        int childCount = getChildCount();
        View v;
        int top = getPaddingTop();
        int left = getPaddingLeft();
        int lineH = 0;
        int availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int remainingWidth = availableWidth;
        for (int i = 0; i < childCount; i++) {
            v = getChildAt(i);
            if (v == null || v.getVisibility() == GONE) {
                continue;
            }
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            // Uses the same wrap test as computeFlowHeight: it moves down by the tallest child of
            // the finished row and restarts at the left padding.
            if (remainingWidth < w) {
                top += lineH;
                left = getPaddingLeft();
                remainingWidth = availableWidth;
                lineH = 0;
            }
            layoutChild(v, left, top, w, h);
            left += w;
            remainingWidth -= w;
            lineH = Math.max(lineH, h);
        }
    }

    private void layoutChild(View child, int left, int top, int w, int h) {
        child.layout(left, top, left + w, top + h);
    }

    private void setLabelSelected(TextView label) {
        label.setTextColor(getResources().getColor(android.R.color.white));
        label.setBackgroundResource(labelSelectedBackground);
        label.setTypeface(Typeface.DEFAULT_BOLD);
    }

    private void setLabelUnselected(TextView label) {
        label.setTextColor(unselectedTextColor);
        label.setBackgroundResource(labelUnselectedBackground);
        label.setTypeface(Typeface.DEFAULT);
    }

    public HashSet<Integer> getSelectedList() {
        return selectedList;
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        layoutChildren();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mode is read from the height spec. When the height is AT_MOST or UNSPECIFIED, it is
        // computed from the rows at the given width; otherwise the incoming height spec is passed
        // on unchanged.
        int widthMode = MeasureSpec.getMode(heightMeasureSpec);
        int childCount = getChildCount();
        // Children are measured first because computeFlowHeight and layoutChildren read their
        // measured sizes.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            int minW = MeasureSpec.getSize(widthMeasureSpec);

            int h = computeFlowHeight(minW);
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setLabels(String[] labels) {
        // When AppHelper.isEmptyValue reports the array empty, the existing labels stay.
        if (!AppHelper.isEmptyValue(labels)) {
            removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < labels.length; i++) {
                final String label = labels[i];
                final int position = i;
                final View view = inflater.inflate(labelItemLayout, null);
                final TextView labelText = (TextView) view
                        .findViewById(R.id.wrap_labels_item_text);
                labelText.setText(label);
                // Initial styling comes from selectedList, so setSelectedList must run before
                // setLabels for a preset selection to show.
                if (selectedList.contains(i)) {
                    labelText.setSelected(true);
                    setLabelSelected(labelText);
                } else {
                    labelText.setSelected(false);
                    setLabelUnselected(labelText);
                }

                labelText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Radio mode: the old choice is found only when the set holds exactly one
                        // entry, and that label is restyled. After the click, the set holds just
                        // the clicked position. Clicking the label that is already selected
                        // changes nothing.
                        if (radioMode) {
                            int previous = -1;
                            if (selectedList.size() == 1) {
                                for (Integer individualSelected : selectedList) {
                                    previous = individualSelected;
                                }
                            }
                            if (previous != position) {
                                if (previous >= 0) {
                                    // The child index equals the label position because setLabels
                                    // adds exactly one child per label, in order.
                                    View preLayout = getChildAt(previous);
                                    TextView preTextView =
                                            (TextView) preLayout.findViewById(R.id
                                                    .wrap_labels_item_text);
                                    setLabelUnselected(preTextView);
                                }
                                selectedList.clear();
                                selectedList.add(position);
                                setLabelSelected(labelText);
                            }
                        } else {
                            // Multi-select mode toggles the view's selected flag and mirrors it in
                            // the set.
                            labelText.setSelected(!labelText.isSelected());
                            if (labelText.isSelected()) {
                                setLabelSelected(labelText);
                                selectedList.add(position);
                            } else {
                                setLabelUnselected(labelText);
                                selectedList.remove(position);
                            }
                        }

                        // Fires after every click, including one that left the radio selection
                        // unchanged.
                        if (onSelectedListener != null) {
                            onSelectedListener.onSelectionChanged();
                        }
                    }
                });
                addView(view);
            }
        }
    }

    public void setOnSelectedListener(SelectionListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    public void setRadioMode(boolean radioMode) {
        this.radioMode = radioMode;
    }

    /**
     * Copies into the existing set, so later changes to the passed set have no effect here. Labels
     * already shown are not restyled until setLabels runs again.
     */
    public void setSelectedList(HashSet<Integer> list) {
        selectedList.clear();
        selectedList.addAll(list);
    }

    /**
     * A null array keeps the current views, and an empty array removes them all. These items get
     * no click handling and ignore selectedList.
     */
    public void setStaticLabels(String[] labels) {
        if (labels != null) {
            removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (String label : labels) {
                View view = inflater.inflate(selectedLabelItemLayout, null);
                View labelText = view.findViewById(R.id.wrap_labels_item_text);
                ((TextView)labelText).setText(label);
                addView(view);
            }
        }
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }
}
