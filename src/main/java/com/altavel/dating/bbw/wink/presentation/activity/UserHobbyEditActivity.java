/*
 * Lets the user pick hobbies in a multi-select grid, seeded from a long bitmask in the "hobby"
 * extra, and returns the new selection as a bitmask under the same key. ProfileHelper converts
 * between the mask and 1-based hobby ids, while the grid works with 0-based positions, so ids are
 * shifted down by one when seeding. Both the save button and the toolbar done action return
 * RESULT_OK with the mask, but only the save button refuses an empty selection.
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
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.altavel.dating.bbw.wink.tool.ToastUtils;

import java.util.HashSet;
import java.util.List;

/**
 * User hobby editor activity.
 */

public class UserHobbyEditActivity extends ToolbarActivity {
    private GridSelector hobbyGrid;
    /**
     * This is the incoming mask. It is 0 when the extra is absent, which seeds an empty selection.
     */
    private long hobbyValue;
    private String[] hobbyLabels;
    private TextView saveButton;

    @Override
    protected void applySlideTransition() {
        applyTransitionPreset(3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_user_hobby_edit);

        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.hobby);

        hobbyValue = getIntent().getLongExtra("hobby", 0);

        setupHobbyGrid();
    }

    private void setupHobbyGrid() {
        hobbyLabels = getResources().getStringArray(R.array.hobby_list);

        saveButton = (TextView) findViewById(R.id.save);

        hobbyGrid = (GridSelector) findViewById(R.id.fragment_sign_hobby_list);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty selection shows a toast and keeps the page open.
                if (hobbyGrid.getSelectedList().size() > 0) {
                    Intent data = new Intent();
                    data.putExtra("hobby", getSelectedHobbies());
                    setResult(RESULT_OK, data);
                    finishPage();
                } else {
                    ToastUtils
                            .show(getResources().getString(R.string.select_one));
                }
            }
        });

        // hobby ids are 1-based, grid positions 0-based
        List<Integer> hobbyIds = ProfileHelper.getHobbyIds(hobbyValue);
        HashSet<Integer> selectedList = new HashSet<Integer>();
        try {
            for (Integer index : hobbyIds) {
                // For example, ids 2 and 5 from the mask become grid positions 1 and 4.
                selectedList.add(index - 1);
            }
        } catch (NumberFormatException nfe) {
        }

        hobbyGrid.setSelectedList(selectedList);
        hobbyGrid.setLabels(hobbyLabels);
        // The listener is empty. The selection is read back from hobbyGrid only at save time.
        hobbyGrid.setItemSelectListener(new GridSelector.ItemSelectListener() {

            @Override
            public void onItemSelected(int selectedItem) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Unlike the save button, this path does no empty check before returning the mask.
            case R.id.action_done:
                Intent data = new Intent();
                data.putExtra("hobby", getSelectedHobbies());
                setResult(RESULT_OK, data);

                finishPage();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the mask from the grid's selected positions at the moment of saving.
     */
    private long getSelectedHobbies() {
        return ProfileHelper.toHobbyBitmask(hobbyGrid.getSelectedList());
    }
}
