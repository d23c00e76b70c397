/*
 * Lets the user pick a height from ProfileHelper's option list in a LoopView with seven visible
 * rows and returns the choice. The "height" extra sets the starting row, the picker listener keeps
 * the height field in step with the selected row, and the save button sends that value back under
 * "height" with RESULT_OK.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.loopview.LoopSelectListener;
import com.altavel.dating.bbw.wink.presentation.view.loopview.LoopView;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;

/**
 * 身高选择
 */
public class HeightActivity extends ToolbarActivity implements View.OnClickListener {

    private TextView saveButton;
    private LoopView heightPicker;

    /**
     * Holds centimetres: it starts as the incoming extra, is updated on every picker selection and
     * is returned on save.
     */
    private int height;


    /**
     * Finds the first option that contains "(" + height + "cm)"; for example, 170 matches an
     * option holding "(170cm)". With no match, including a height of 0, it returns 0.
     */
    private int indexOfHeight(int height) {
        int index = 0;

        for (int i = 0; i < ProfileHelper.getHeightOptions().size(); i++) {
            if (((String) ProfileHelper.getHeightOptions().get(i)).contains("(" + height + "cm)")) {
                index = i;
                break;
            }
        }
        return index;
    }


    private void setupPicker() {
        heightPicker.setItems(ProfileHelper.getHeightOptions());
        heightPicker.setCenterTextColor(getResources().getColor(R.color.black));
        heightPicker.setOuterTextColor(getResources().getColor(R.color.gray_bfbfbf));
        heightPicker.setItemsVisibleCount(7);
        heightPicker.setDividerColor(getResources().getColor(R.color.trans));

        int index = indexOfHeight(height);

        index = index < 0 ? 0 : index;
        heightPicker.setCurrentPosition(index);

        // At row 0 the height is read again from the first option through
        // ProfileHelper.parseHeight, so a missing or unmatched starting height is not sent back
        // unchanged.
        if (index == 0) {
            height = ProfileHelper.parseHeight(index);
        }
    }

    private void setupPickerListener() {
        heightPicker.setListener(new LoopSelectListener() {
            @Override
            public void onItemSelected(int index) {
                String info = (String) ProfileHelper.getHeightOptions().get(index);
                // Takes the text between "(" and the character two before ")", which drops "cm";
                // for "(170cm)" that is "170".
                height = Integer.parseInt(info.substring(info.indexOf("(") + 1, info.indexOf(")") - 2));
            }
        });
    }


    private void initViews() {
        saveButton = findViewById(R.id.save);
        heightPicker = findViewById(R.id.loopView_height);

        saveButton.setOnClickListener(this);

        setupPicker();
        setupPickerListener();
    }


    @Override
    public void onClick(View view) {
        // Only the save button is handled; it returns whatever height the last selection set.
        switch (view.getId()) {
            case R.id.save:
                Intent intent = new Intent();
                intent.putExtra("height", height);
                setResult(RESULT_OK, intent);
                finishActivity();
                break;
        }
    }


    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_height);

        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.height);
        // Read before initViews because setupPicker uses it to choose the starting row.
        height = getIntent().getIntExtra("height", 0);

        initViews();
    }
}
