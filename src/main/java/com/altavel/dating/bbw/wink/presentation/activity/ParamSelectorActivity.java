/*
 * Shows one string array as a tappable list and returns the index of the tapped entry to the
 * caller. The title and the list come from string and array resource ids passed in the "type" and
 * "value" intent extras, and both default to the body-type resources.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;

public class ParamSelectorActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_param_selector);

        Intent intent = getIntent();

        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        // The "type" extra holds a string resource id, not text. Without it, the title falls back
        // to R.string.body_type.
        initToolbarTitle(getResources().getString(intent.getIntExtra("type", R.string.body_type)));

        ListView paramListView = (ListView) findViewById(R.id.param_selector_list);
        // The "value" extra must be an array resource id. Without it, the list shows
        // body_type_with_no_preference.
        ListAdapter adapter = new ArrayAdapter<String>(this, R.layout.l_text_list_item, getResources().getStringArray(intent.getIntExtra("value", R.array.body_type_with_no_preference)));
        paramListView.setAdapter(adapter);
        paramListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Only the position is returned, so the caller has to map it back into the same array it
        // passed in "value".
        intent.putExtra("result", position);
        setResult(RESULT_OK, intent);
        finishActivity();
    }
}
