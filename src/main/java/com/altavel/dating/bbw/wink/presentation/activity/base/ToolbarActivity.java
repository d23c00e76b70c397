package com.altavel.dating.bbw.wink.presentation.activity.base;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.MenuRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.altavel.dating.bbw.wink.R;

/**
 * A screen with a toolbar: subclasses set toolbarId, titleViewId and menuResId after setContentView
 * and then call setupToolbar or one of the initToolbarTitle methods. Back, from the key or the
 * toolbar's home button, runs onBeforeBack and closes the page.
 */
public class ToolbarActivity extends BaseActivity {

    @IdRes
    protected int toolbarId = R.id.main_toolbar;
    @IdRes
    protected int titleViewId = 0;
    @MenuRes
    protected int menuResId = 0;

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(toolbarId);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow_black);
    }

    protected void initToolbarTitle(String title) {
        setupToolbar();
        setTitleView(title);
    }

    protected void initToolbarTitleRes(@StringRes int titleRes) {
        initToolbarTitle(getString(titleRes));
    }

    protected void setTitleView(String title) {
        if (titleViewId != 0) {
            ((TextView) findViewById(titleViewId)).setText(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuResId != 0) {
            getMenuInflater().inflate(menuResId, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleBackPress();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Runs just before the page closes on back, e.g. to set the result.
     */
    protected void onBeforeBack() {
    }

    protected void handleBackPress() {
        onBeforeBack();
        finishPage();
    }
}
