/*
 * Lets the user pick a weight from a scrolling wheel and returns it to the caller. The incoming
 * "weight" extra picks the starting item, the wheel listener keeps the weight field in step with
 * the chosen item, and the save button returns that field as an int in the "weight" extra with
 * RESULT_OK.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.loopview.LoopView;
import com.altavel.dating.bbw.wink.presentation.view.loopview.LoopSelectListener;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;

public class WeightActivity extends ToolbarActivity implements View.OnClickListener{

    private TextView saveButton;
    private LoopView heightPicker;

    private int weight;

    private void setupWeightPicker() {
        heightPicker.setItems(ProfileHelper.getWeightOptions());
        heightPicker.setCenterTextColor(getResources().getColor(R.color.black));
        heightPicker.setOuterTextColor(getResources().getColor(R.color.gray_bfbfbf));
        heightPicker.setItemsVisibleCount(7);
        heightPicker.setDividerColor(getResources().getColor(R.color.trans));
        // Options are strings such as "180lb", so the current weight is matched by appending the
        // suffix; a weight not in the list, including the default 0, falls back to the first item
        // and takes ProfileHelper.indexToWeight(0).
        int index = ProfileHelper.getWeightOptions().indexOf(weight + "lb");
        if (index < 0) {
            index = 0;
        }
        heightPicker.setCurrentPosition(index);
        if (index == 0) {
            weight = ProfileHelper.indexToWeight(0);
        }
    }

    private void bindPickerListener() {
        heightPicker.setListener(new LoopSelectListener() {
            @Override
            public void onItemSelected(int index) {
                String weightStr = ProfileHelper.getWeightOptions().get(index);
                // Strips the two-character unit suffix before parsing, so "180lb" gives 180.
                weight = Integer.valueOf(weightStr.substring(0,weightStr.length() - 2));
            }
        });
    }

    private void initViews() {
        saveButton = findViewById(R.id.save);
        heightPicker = findViewById(R.id.loopView_height);

        saveButton.setOnClickListener(this);

        setupWeightPicker();
        bindPickerListener();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.save:
                Intent intent = new Intent();
                // Without any scrolling this returns the starting weight as set in
                // setupWeightPicker.
                intent.putExtra("weight", weight);
                setResult(RESULT_OK, intent);
                finishActivity();
                break;
            default:
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_height);
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.weight);
        // 0 when the caller passes no weight, which setupWeightPicker treats like any other
        // unlisted value.
        weight = getIntent().getIntExtra("weight", 0);
        initViews();
    }
}
