/*
 * Shows a bottom panel that edits a cloned SearchFilter for one mode and saves it only when Done
 * is pressed. SearchFilterDialogBuilder.create runs the constructor, which clones the manager's
 * filter, and then setupViews, which binds every control, fills it from the copy and routes
 * changes back into it. Body type, ethnicity and location open selector activities, and their
 * values return through the public on…Selected methods. For non-VIP users whose gender is not 1,
 * touching the distance bar or the switches opens VipActivity instead.
 */
package com.altavel.dating.bbw.wink.presentation.view.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.ActionCallback;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.model.SearchFilter;
import com.altavel.dating.bbw.wink.presentation.activity.LocActivity;
import com.altavel.dating.bbw.wink.presentation.activity.ParamSelectorActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.DoubleSeekBar;
import com.altavel.dating.bbw.wink.presentation.view.WrappedLabelLayoutVip;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.PanelLayoutHolder;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;

import java.util.HashSet;
import java.util.List;

public class SearchFilterDialog extends BaseDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Edits go to this clone; only Done passes it to saveSearchFilter, and Close dismisses without
     * saving.
     */
    private SearchFilter searchFilter;
    private Context context;
    /**
     * Key passed to getSearchFilter and saveSearchFilter; the value "search_preference" also shows
     * the verify and online rows.
     */
    private String mode;
    private ActionCallback listener;

    private TextView genderAllText;
    private TextView genderFemaleText;
    private TextView genderMaleText;
    private SeekBar distanceSeekBar;
    private TextView locationText;
    private TextView distanceText;
    private TextView ageRangeText;
    private TextView bodyTypeText;
    private TextView ethnicityText;
    private View chooseLocView;
    private WrappedLabelLayoutVip bodyGrid;
    private Switch verifySwitch;
    private Switch onlineSwitch;
    private DoubleSeekBar ageSeekBar;
    /**
     * Body bitmask read from the filter in setupViews just before initBodyGrid expands it.
     */
    private long selectedBody;
    private String[] bodyTypeOptions;

    public SearchFilterDialog(BaseDialogBuilder builder) {
        super(builder);

        context = builder.getContext();
        SearchFilterDialogBuilder dialogBuilder = (SearchFilterDialogBuilder) builder;
        this.mode = dialogBuilder.source;
        this.listener = dialogBuilder.listener;
        // getSearchFilter(mode) must return a non-null filter, because clone is called on it
        // directly.
        searchFilter = UserProfileManager.getInstance().getSearchFilter(mode).clone();
    }

    private void initBodyGrid() {

        bodyTypeOptions = context.getResources().getStringArray(R.array.body_type);
        // getBodyTypeIds yields one-based ids while the grid indexes labels from zero, hence item
        // - 1. For example, ids 1 and 3 select labels 0 and 2.
        List<Integer> bodyIds = ProfileHelper.getBodyTypeIds(selectedBody);
        HashSet<Integer> idx = new HashSet<Integer>();
        try {

            for (Integer item : bodyIds) {

                idx.add(item - 1);
            }
        } catch (NumberFormatException e) {
        }

        bodyGrid.setSelectedList(idx);
        bodyGrid.setLabels(bodyTypeOptions);
    }

    private boolean onSeekBarTouch(View view, MotionEvent event) {
        // Only ACTION_DOWN opens the VIP screen, so one gesture opens it once. Returning true
        // consumes every event, so the control itself never reacts to touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            openVipActivity();
        }
        return true;
    }

    private boolean onVerifyTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            openVipActivity();
        }
        return true;
    }

    private boolean onOnlineTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            openVipActivity();
        }
        return true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Runs 300 ms after Done, and only when a listener was supplied.
     */
    private void notifyListener() {
        listener.onAction();
    }

    private void updateAgeText() {

        // For example, min 18 and max 35 show "18-35".
        ageRangeText.setText(searchFilter.getMinAge() + "-" + searchFilter.getMaxAge());
    }

    private void updateDistanceText(int val) {

        StringBuffer sb = new StringBuffer();
        sb.append(val);
        // 100 is the top of the scale and shows as "100+(km)"; any other value shows plainly, such
        // as "25(km)".
        if (val == 100) {
            sb.append("+");
        }
        sb.append("(km)");
        distanceText.setText(sb.toString());
    }

    private void updateGenderButtons() {

        int gender = searchFilter.getGender();
        // Only 1 (female), 2 (male) and 3 (all) update the buttons; any other value leaves them as
        // they were.
        switch (gender) {
            case 2:

                deselectButton(genderAllText);
                deselectButton(genderFemaleText);
                selectButton(genderMaleText);
                break;
            case 1:

                deselectButton(genderAllText);
                selectButton(genderFemaleText);
                deselectButton(genderMaleText);
                break;
            case 3:

                selectButton(genderAllText);
                deselectButton(genderFemaleText);
                deselectButton(genderMaleText);
                break;
        }
    }

    private void updateLocationText() {

        String current = context.getString(R.string.current);
        // Uses the most specific level present: the country alone, then "state - country", then
        // "city - state - country". A state shows only when a country is set, and a city only when
        // a state is set. With no country, the label is R.string.current.
        if (!AppHelper.isEmptyValue(searchFilter.getCountry())) {

            current = BBWinkApp.getChatDatabase().getLocationName(searchFilter.getCountry(), "country");
            if (!AppHelper.isEmptyValue(searchFilter.getArea())) {

                current = BBWinkApp.getChatDatabase().getLocationName(searchFilter.getArea(), "state") + " - " + current;
                if (!AppHelper.isEmptyValue(searchFilter.getCity())) {

                    current = BBWinkApp.getChatDatabase().getLocationName(searchFilter.getCity(), "city") + " - " + current;
                }
            }
        }

        locationText.setText(current);
        // Marquee scrolling only runs while the view is selected, hence setSelected(true) for long
        // location labels.
        locationText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        locationText.setSelected(true);
        locationText.setFocusable(true);
        locationText.setFocusableInTouchMode(true);
    }

    private void selectButton(TextView view) {

        view.setTextColor(Color.WHITE);
        view.setBackgroundResource(R.drawable.bg_main_color);
    }

    private void deselectButton(TextView view) {

        view.setTextColor(context.getResources().getColor(R.color.black_333333));
        view.setBackgroundResource(R.drawable.bg_gray);
    }

    public static SearchFilterDialog show(Context context, String mode, ActionCallback listener) {

        // withSource must be set before create, because the constructor uses the mode to fetch the
        // filter.
        SearchFilterDialog dialog = (SearchFilterDialog) new SearchFilterDialogBuilder(context).withSource(mode).withListener(listener)
                .setCancelable(true)
                .setContentHolder(new PanelLayoutHolder(R.layout.p_search_filter))
                .setGravity(DialogGravity.BOTTOM)
                .create();
        dialog.show();

        return dialog;
    }

    private void openVipActivity() {

        // The cast on the next call requires the dialog's context to be a BaseActivity.
        AnalyticsLogger.logEvent("search_filter_vip", new Bundle());
        ((BaseActivity) context).launchActivityWithTransition(context, VipActivity.class, 2);
    }

    /**
     * Writes the grid selection into the filter both as a bitmask and as comma-separated one-based
     * ids. For example, labels 0 and 2 give "1,3". With nothing selected, both are cleared.
     */
    public long applyBodyTypes() {

        searchFilter.setBody(ProfileHelper.toHobbyBitmask(bodyGrid.getSelectedList()));
        if (bodyGrid.getSelectedList().size() > 0) {

            StringBuffer sb = new StringBuffer();
            for (Integer item : bodyGrid.getSelectedList()) {

                sb.append(item.intValue() + 1);
                sb.append(",");
            }
            // Trims the trailing comma left by the loop, so "1,3," becomes "1,3". This is reached
            // only with at least one item, so the length is at least 2.
            searchFilter.setParamBody(sb.substring(0, sb.length() - 1).toString());
        } else {

            searchFilter.setParamBody("");
        }
        return ProfileHelper.toHobbyBitmask(bodyGrid.getSelectedList());
    }


    @SuppressLint("ClickableViewAccessibility")
    public void setupViews() {
        genderAllText = (TextView) findView(R.id.search_filter_gender_all);
        genderAllText.setOnClickListener(this);
        genderFemaleText = (TextView) findView(R.id.search_filter_gender_female);
        genderFemaleText.setOnClickListener(this);
        genderMaleText = (TextView) findView(R.id.search_filter_gender_male);
        genderMaleText.setOnClickListener(this);
        updateGenderButtons();

        distanceSeekBar = (SeekBar) findView(R.id.search_filter_distance_seekbar);
        distanceText = (TextView) findView(R.id.search_filter_distance_text);
        locationText = (TextView) findView(R.id.search_filter_location_text);
        ageRangeText = (TextView) findView(R.id.search_filter_age_range_text);
        bodyTypeText = (TextView) findView(R.id.search_filter_body_type_text);
        ethnicityText = (TextView) findView(R.id.search_filter_ethnicity_text);
        chooseLocView = findView(R.id.choose_loc);
        bodyGrid = (WrappedLabelLayoutVip) findView(R.id.body_grid);
        // Must be read before initBodyGrid, which expands it into the grid's selection.
        selectedBody = searchFilter.getBody();
        initBodyGrid();

        // Only this mode shows the verify and online rows; in other modes the rows are hidden, but
        // their switches are still wired.
        boolean isForSwipe = "search_preference".equals(mode);
        verifySwitch = (Switch) findView(R.id.search_filter_verify_switch);
        onlineSwitch = (Switch) findView(R.id.search_filter_online_switch);
        verifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                searchFilter.setVerified(isChecked);
            }
        });
        onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                searchFilter.setOnline(isChecked);
            }
        });

        findView(R.id.search_filter_verify_fr).setVisibility(isForSwipe ? View.VISIBLE : View.GONE);
        findView(R.id.search_filter_online_fr).setVisibility(isForSwipe ? View.VISIBLE : View.GONE);
        distanceSeekBar.setOnSeekBarChangeListener(this);

        ageSeekBar = (DoubleSeekBar) findView(R.id.search_filter_age_seekbar);
        // The slider starts at the stored range, and its callbacks write each end back to the copy
        // and refresh the label.
        ageSeekBar.setRange(searchFilter.getMinAge(), searchFilter.getMaxAge());
        ageSeekBar.setRangeSliderListener(new DoubleSeekBar.RangeSliderListener() {

            @Override
            public void onMinAgeChanged(int minAge) {

                searchFilter.setMinAge(minAge);
                updateAgeText();
            }

            @Override
            public void onMaxAgeChanged(int maxAge) {

                searchFilter.setMaxAge(maxAge);
                updateAgeText();
            }
        });

        updateAgeText();
        updateLocationText();
        // The seek bar listener is already attached, so the setProgress below calls
        // onProgressChanged when the progress changes. That rewrites the distance and, for any
        // value under 100, clears the location.
        updateDistanceText(searchFilter.getDistance());
        // Distance d maps to progress d-1, clamped to at least 0. For example, 100 gives 99 and 1
        // gives 0.
        distanceSeekBar.setProgress(Math.max(searchFilter.getDistance() - 1, 0));
        // When the state changes, setChecked fires the listeners attached above, which write the
        // same value back into the filter.
        verifySwitch.setChecked(searchFilter.isVerified());
        onlineSwitch.setChecked(searchFilter.isOnline());

        bodyTypeText.setText(searchFilter.getBodyTypeText());
        ethnicityText.setText(searchFilter.getEthnicityText());

        bodyTypeText.setOnClickListener(this);
        ethnicityText.setOnClickListener(this);
        chooseLocView.setOnClickListener(this);
        findView(R.id.search_filter_location).setOnClickListener(this);
        findView(R.id.search_filter_body_type).setOnClickListener(this);
        findView(R.id.search_filter_ethnicity).setOnClickListener(this);
        findView(R.id.search_filter_close).setOnClickListener(this);
        findView(R.id.search_filter_reset_button).setOnClickListener(this);
        findView(R.id.search_filter_done_button).setOnClickListener(this);
        findView(R.id.search_filter_vip_button).setOnClickListener(this);
        // Non-VIP users whose gender is not 1 are sent to the VIP screen when touching these controls
        if (!UserProfileManager.getInstance().getUserInfo().isVip() && UserProfileManager.getInstance().getUserInfo().getGender() != 1) {

            // These touch listeners consume every event, so for these users the three controls
            // keep their initial values.
            distanceSeekBar.setOnTouchListener((view, motionEvent) -> onSeekBarTouch(view, motionEvent));
            verifySwitch.setOnTouchListener((view, motionEvent) -> onVerifyTouch(view, motionEvent));
            onlineSwitch.setOnTouchListener((view, motionEvent) -> onOnlineTouch(view, motionEvent));
        } else {

            // For VIP users and users with gender 1 the controls work normally, and the
            // search_filter_vip view is hidden.
            findView(R.id.search_filter_vip).setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the filter copy and the label; nothing is saved until Done.
     */
    public void onBodyTypeSelected(int value) {

        searchFilter.setBodyType(value);
        bodyTypeText.setText(searchFilter.getBodyTypeText());
    }

    public void onEthnicitySelected(int value) {

        searchFilter.setEthnicity(value);
        ethnicityText.setText(searchFilter.getEthnicityText());
    }

    public void onLocationSelected(String country, String state, String city) {

        searchFilter.setCountry(country);
        searchFilter.setArea(state);
        searchFilter.setCity(city);
        updateLocationText();

        // Choosing a country forces the distance to its 100 maximum, and progress 99 keeps the bar
        // in step. That setProgress also runs onProgressChanged, which stores 100 again and, since
        // 99 is not below 99, keeps the location.
        if (!AppHelper.isEmptyValue(country)) {

            searchFilter.setDistance(100);
            updateDistanceText(100);
            distanceSeekBar.setProgress(99);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.search_filter_reset_button:

                // clear() resets the copy, and then the visible texts are reset by hand: gender
                // shows All, the labels go empty and distance reads "100+(km)".
                searchFilter.clear();
                selectButton(genderAllText);
                deselectButton(genderFemaleText);
                deselectButton(genderMaleText);
                locationText.setText("");
                ageRangeText.setText("");
                distanceText.setText("100+(km)");
                bodyTypeText.setText("");
                ethnicityText.setText("");

                break;
            case R.id.search_filter_done_button:

                // The grid selection is written into the copy only here, before it is saved; the
                // save itself happens after dismiss.
                applyBodyTypes();
                dismiss();
                UserProfileManager.getInstance().saveSearchFilter(mode, searchFilter);
                if (listener != null) {

                    // The no-argument Handler posts to the current thread's Looper.
                    new Handler().postDelayed(() -> {
                        notifyListener();
                    }, 300);
                }
                break;
            case R.id.search_filter_gender_all:

                searchFilter.setGender(3);
                updateGenderButtons();
                break;
            case R.id.search_filter_gender_female:

                searchFilter.setGender(1);
                updateGenderButtons();
                break;
            case R.id.search_filter_gender_male:

                searchFilter.setGender(2);
                updateGenderButtons();
                break;
            case R.id.search_filter_close:

                dismiss();
                break;
            case R.id.search_filter_body_type:
            case R.id.search_filter_body_type_text: {

                // The type and value extras are resource ids (a string and a string array), not
                // text. Request code 5003 tells this result apart from ethnicity (5004) and
                // location (5002).
                Intent serviceIntent = new Intent(context, ParamSelectorActivity.class);
                serviceIntent.putExtra("type", R.string.body_type);
                serviceIntent.putExtra("value", R.array.body_type_with_no_preference);
                ((BaseActivity) context).launchIntentForResult(serviceIntent, 5003, 2);
            }
            break;
            case R.id.search_filter_ethnicity:
            case R.id.search_filter_ethnicity_text: {

                Intent serviceIntent = new Intent(context, ParamSelectorActivity.class);
                serviceIntent.putExtra("type", R.string.ethnicity);
                serviceIntent.putExtra("value", R.array.ethnicity_with_no_preference);
                ((BaseActivity) context).launchIntentForResult(serviceIntent, 5004, 2);
            }
            break;
            case R.id.search_filter_vip_button:

                openVipActivity();
                break;
            case R.id.choose_loc: {
                // Passes the current country, state and city to LocActivity with preferenceMode
                // true, under request code 5002.
                Intent intent = new Intent(context, LocActivity.class);
                intent.putExtra("country", searchFilter.getCountry());
                intent.putExtra("state", searchFilter.getArea());
                intent.putExtra("city", searchFilter.getCity());
                intent.putExtra("preferenceMode", true);
                ((BaseActivity) context).launchIntentForResult(intent, 5002, 2);
            }
            break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Progress 0 to 99 maps to distance 1 to 100; for example, progress 24 stores 25 and shows
        // "25(km)".
        searchFilter.setDistance(progress + 1);
        updateDistanceText(progress + 1);
        // Any distance below the maximum drops the chosen location
        if (progress < 99) {

            searchFilter.setCountry(null);
            searchFilter.setArea(null);
            searchFilter.setCity(null);
            updateLocationText();
        }
    }

    /**
     * Carries the mode and callback into the constructor. create() also binds the views, so the
     * content layout must already be set.
     */
    private static class SearchFilterDialogBuilder extends BaseDialogBuilder {

        /**
         * Mode key; the constructor reads it to choose which filter to clone.
         */
        public String source;
        public ActionCallback listener;

        public SearchFilterDialogBuilder(Context context) {
            super(context);
        }

        public SearchFilterDialogBuilder withListener(ActionCallback listener) {
            this.listener = listener;
            return this;
        }

        public SearchFilterDialogBuilder withSource(String source) {
            this.source = source;
            return this;
        }

        @Override
        public BaseDialog create() {

            SearchFilterDialog dialog = new SearchFilterDialog(this);
            dialog.setupViews();
            return dialog;
        }
    }
}
