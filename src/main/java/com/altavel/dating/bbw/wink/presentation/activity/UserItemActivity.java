/*
 * A single-choice editor driven entirely by the intent. The caller passes a title resource, a
 * string-array resource for the labels, and the name of the extra that both carries the current
 * 1-based value and receives the result. The grid shows the labels with the current value
 * preselected, and the item listener records each tapped position in selectedValue. The save
 * button or the done action returns that value under the same key.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.GridSelector;
import com.altavel.dating.bbw.wink.tool.ToastUtils;

import java.util.HashSet;

/**
 * User item selector activity.
 */

public class UserItemActivity extends ToolbarActivity {
    private GridSelector itemGrid;
    private int titleRes;
    private int arrayRes;
    private String extraKey;
    /**
     * This is 0 when the extra is absent, and then nothing is preselected.
     */
    private int initialValue;
    /**
     * Holds the grid position of the choice. It starts as initialValue - 1, so it is -1 when no
     * value came in, and each tapped position replaces it.
     */
    private int selectedValue;
    private String[] itemLabels;
    private TextView saveButton;

    @Override
    protected void applySlideTransition() {
        applyTransitionPreset(3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_user_item_edit);
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;

        Intent intent = getIntent();
        titleRes = intent.getIntExtra("title", 0);
        arrayRes = intent.getIntExtra("array", 0);
        extraKey = intent.getStringExtra("item_key");
        initialValue = intent.getIntExtra(extraKey, 0);
        // stored values are 1-based, grid positions 0-based
        selectedValue = initialValue - 1;

        initToolbarTitleRes(titleRes);

        setupItemGrid();
    }

    private void setupItemGrid() {
        itemLabels = getResources().getStringArray(arrayRes);

        saveButton = (TextView) findViewById(R.id.save);

        itemGrid = (GridSelector) findViewById(R.id.fragment_sign_item_list);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The empty check reads the grid's own selected list, while the value returned is
                // selectedValue.
                if (itemGrid.getSelectedList().size() > 0) {
                    Intent data = new Intent();
                    // Puts selectedValue, which is the last tapped position or the seeded one,
                    // under the caller's key.
                    data.putExtra(extraKey, getSelectedValue());
                    setResult(RESULT_OK, data);
                    finishPage();
                } else {
                    ToastUtils
                            .show(getResources().getString(R.string.select_one));
                }
            }
        });

        // Preselects only when a positive value came in. For example, a value of 1 selects the
        // first label.
        if (initialValue > 0) {
            HashSet<Integer> selectedList = new HashSet<Integer>();
            selectedList.add(initialValue - 1);
            itemGrid.setSelectedList(selectedList);
        }

        itemGrid.setLabels(itemLabels);
        itemGrid.setItemSelectListener(new GridSelector.ItemSelectListener() {

            @Override
            public void onItemSelected(int selectedItem) {
                // The tracked position comes only from this callback. getSelectedList is not
                // consulted for the value.
                selectedValue = selectedItem;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // This path checks selectedValue itself before returning it.
            case R.id.action_done:
                if (selectedValue < 0) {
                    ToastUtils.show(getResources().getString(R.string.select_one));
                    return true;
                }
                Intent data = new Intent();
                data.putExtra(extraKey, getSelectedValue());
                setResult(RESULT_OK, data);

                finishPage();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private int getSelectedValue() {
        return selectedValue;
    }
}
