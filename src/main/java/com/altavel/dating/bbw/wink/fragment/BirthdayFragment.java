/*
 * Lets the user pick a birth date on three wheels (year, month and day), keeps the result as a
 * yyyy-MM-dd string, and shows an age computed from the year alone. The wheels open at 1990 with
 * today's month and day. The month and year listeners rebuild the day wheel to hold 31, 30, 28 or
 * 29 entries, and every wheel change goes through updateBirthday. Next stores the string in the
 * RegisterActivity's RegStore and moves to the avatar step created in the constructor; back
 * returns to backFragment. The gender icon is taken from RegStore when the views are built.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.RegStore;
import com.altavel.dating.bbw.wink.presentation.activity.RegisterActivity;
import com.altavel.dating.bbw.wink.presentation.view.loopview.LoopSelectListener;
import com.altavel.dating.bbw.wink.presentation.view.loopview.LoopView;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateFormatter;
import com.altavel.dating.bbw.wink.tool.ToastUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Handles birthday input with custom LoopView wheels.
 *
 */
public class BirthdayFragment extends ToolbarFragment implements View.OnClickListener {
    private LoopView yearLoop;
    private LoopView monthLoop;
    private LoopView dayLoop;

    private TextView ageText;
    private TextView nextButton;
    private ImageView backButton;
    private ImageView genderIcon;

    /**
     * selectedMonth is 1-based (1 to 12), selectedDay is a 1-based day of the month, and
     * selectedYear is a full year parsed from mYearDatas.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * Always built as yyyy-MM-dd with the month and day padded to two digits, for example
     * 1990-03-07; validateBirthday checks it and storeInfoAndGoNext copies it into RegStore.
     */
    private String birthdayValue;
    private Fragment nextFragment;//register后一步

    public BirthdayFragment() {
        // Created once and linked back here, so the avatar step's back button returns to this
        // instance.
        nextFragment = new RegisterAvatarFragment();

        ((RegisterAvatarFragment) nextFragment).setBackFragment(this);
    }

    /**
     * Backing lists for the wheels: each wheel index maps to the same index in its list, and
     * mDaysDatas is refilled in place whenever the month or year changes the number of days.
     */
    private ArrayList<String> mYearDatas = new ArrayList<String>();
    private ArrayList<String> mMonthDatas = new ArrayList<String>();
    private ArrayList<String> mDaysDatas = new ArrayList<String>();

    /**
     * updateBirthday sets this to the English name of the selected month; the birthday string
     * itself uses the numeric month.
     */
    private String month_st = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.two_register, container, false);

        super.titleViewId = R.id.toolbar_title;
        toolbar = view.findViewById(R.id.main_toolbar);

        initViews(view);

        return view;
    }

    private void updateGenderIcon() {
        RegStore regStore = ((RegisterActivity) getActivity()).getRegStore();
        // Gender 0 keeps the layout's default icon, 1 shows the female icon, and any other value
        // shows the male one.
        switch (regStore.gender) {
            case 0:
                break;
            case 1: //female
                genderIcon.setImageResource(R.mipmap.woman_s);
                break;
            default:
                genderIcon.setImageResource(R.mipmap.man_s);
                break;
        }
    }

    /**
     * Gives the day wheel February's 29 days in a leap year of selectedYear and 28 otherwise,
     * keeping the chosen day where it still exists. Returns early when the count is already right.
     */
    private void fillFebruaryDays() {
        // A new GregorianCalendar is used only for its leap-year rule: a year divisible by 4 gets
        // 29 days, except a century year that is not divisible by 400.
        int febDays = new GregorianCalendar().isLeapYear(selectedYear) ? 29 : 28;
        // Skipping when the size already matches keeps the wheel where it is; a 29-day list is
        // rebuilt to 28 only when the year changes to a non-leap one.
        if(mDaysDatas.size() == febDays) return;
        mDaysDatas.clear();
        for (int i = 1; i <= febDays; i++)
            mDaysDatas.add("" + i);
        dayLoop.setItems(mDaysDatas);
        // Example: with day 31 chosen, switching to February in a non-leap year caps the day at 28
        // and moves the wheel to index 27.
        selectedDay = Math.min(selectedDay, mDaysDatas.size());
        dayLoop.setCurrentPosition(selectedDay - 1);
        updateBirthday();
    }

    private void setupLoopListeners() {

        this.yearLoop.setListener(new LoopSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // Year items are plain numbers, so parsing the item text turns the wheel index
                // back into the year.
                selectedYear = Integer.parseInt(mYearDatas.get(index));

                // The string is updated before February is checked; fillFebruaryDays updates it
                // again if it trims the day.
                updateBirthday();

                // February's length follows the year.
                if (selectedMonth == 2) {
                    fillFebruaryDays();
                }
            }
        });

        this.monthLoop.setListener(new LoopSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // Month index 0 is January, so the stored month is the index plus one.
                selectedMonth = index + 1;

                updateBirthday();

                // Indexes 0,2,4,6,7,9,11 are the 31-day months. February gets 29 days in a leap
                // year of the selected year and 28 otherwise.
                if (index == 0 || index == 2 || index == 4 || index == 6 || index == 7
                        || index == 9 || index == 11) {
                    // Returning here, from the listener, skips the rebuild when the wheel already
                    // shows 31 days, so the selected day and its position stay as they are.
                    if(mDaysDatas.size() == 31) return;
                    mDaysDatas.clear();
                    for (int i = 1; i < 32; i++)
                        mDaysDatas.add("" + i);
                    dayLoop.setItems(mDaysDatas);
                    // When the list is rebuilt, the chosen day is kept, capped at the month's last
                    // day, and the day wheel follows it.
                    selectedDay = Math.min(selectedDay, mDaysDatas.size());
                    dayLoop.setCurrentPosition(selectedDay - 1);
                    updateBirthday();
                } else if(index == 1) {
                    fillFebruaryDays();
                } else {
                    // For the 30-day months (indexes 3, 5, 8 and 10), a chosen day of 31 is capped
                    // to 30 by the rebuild below; coming from February's 28 or 29 days, the day
                    // already fits and is kept.
                    if(mDaysDatas.size() == 30) return;

                    mDaysDatas.clear();
                    for (int i = 1; i < 31; i++)
                        mDaysDatas.add("" + i);
                    dayLoop.setItems(mDaysDatas);
                    selectedDay = Math.min(selectedDay, mDaysDatas.size());
                    dayLoop.setCurrentPosition(selectedDay - 1);
                    updateBirthday();
                }
            }
        });

        this.dayLoop.setListener(new LoopSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // Day items run from 1 to N in order, so this value equals the index plus one.
                selectedDay = Integer.parseInt(mDaysDatas.get(index));

                updateBirthday();
            }
        });
    }

    private void initViews(View view) {
        nextButton = view.findViewById(R.id.next);
        genderIcon = view.findViewById(R.id.gender);
        backButton = view.findViewById(R.id.login_back);
        ageText = view.findViewById(R.id.age_tv);
        dayLoop = view.findViewById(R.id.loopView_day);
        yearLoop = view.findViewById(R.id.loopView_year);
        monthLoop = view.findViewById(R.id.loopView_month);

        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // The wheels are filled before their listeners are attached; the gender icon reads
        // RegStore and so needs the RegisterActivity host.
        setupLoopViews();
        setupLoopListeners();
        updateGenderIcon();
    }

    @Override
    protected void initNavigation() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_back:
                // Back switches to the inherited backFragment in the same container that Next uses
                // for the avatar step.
                switchFragment(R.id.frag_register, backFragment, false);
                break;
            case R.id.next:
                if (validateBirthday()) {
                    storeInfoAndGoNext();
                }
                break;
            default:
                break;
        }
    }

    private boolean validateBirthday() {
        // Only emptiness is checked here; the possible dates are limited by the wheels themselves.
        if (AppHelper.isEmptyValue(birthdayValue)) {
            ToastUtils.show(R.string.birthday_required);

            return false;
        }

        return true;
    }

    private void storeInfoAndGoNext() {
        RegStore regStore = ((RegisterActivity) getActivity()).getRegStore();
        regStore.birthday = birthdayValue;

        // As in the other steps, the switch needs the inherited resumed flag; the birthday is
        // stored either way.
        if (resumed) {
            switchFragment(R.id.frag_register, nextFragment, true);
        }
    }

    private void setupLoopViews() {
        String day_st = "";
        String year_st = "1990";
        String month_st;

        // The wheels open at 1990 with today's month and day, and birthdayValue is built from
        // those values, so Next works without touching any wheel.
        this.selectedYear = 1990;
        this.selectedMonth = getMonth();
        this.selectedDay = getDay();

        // Month and day are padded to two digits; for example, month 3 and day 7 become 03 and 07.
        month_st = selectedMonth < 10 ? "0" + selectedMonth : "" + selectedMonth;
        day_st = selectedDay < 10 ? "0" + selectedDay : "" + selectedDay;
        birthdayValue = "" + year_st + "-" + month_st + "-" + day_st;

        // The year list runs from 1930 up to the current year minus 18, because the loop stops
        // before year - 17; for a current year Y, the last item is Y - 18.
        int year = getYear();
        // Year
        for (int i = 1930; i < year - 17; i++)
            mYearDatas.add("" + i);
        yearLoop.setItems(mYearDatas);
        yearLoop.setCenterTextColor(getActivity().getResources()
                .getColor(R.color.black));
        yearLoop.setOuterTextColor(getActivity().getResources()
                .getColor(R.color.gray_bfbfbf));
        yearLoop.setItemsVisibleCount(9);
        yearLoop.setDividerColor(getActivity().getResources().getColor(R.color.trans));

        // The year wheel is placed on 1990 by searching the list for it; if 1990 is not in the
        // list, the wheel keeps its default position.
        for (int i = 0; i < mYearDatas.size(); i++) {
            int y = Integer.parseInt(mYearDatas.get(i));
            if (y == 1990) {
                yearLoop.setCurrentPosition(i);
            }
        }

        //Month
        mMonthDatas.add("January");
        mMonthDatas.add("February");
        mMonthDatas.add("March");
        mMonthDatas.add("April");
        mMonthDatas.add("May");
        mMonthDatas.add("June");
        mMonthDatas.add("July");
        mMonthDatas.add("August");
        mMonthDatas.add("September");
        mMonthDatas.add("October");
        mMonthDatas.add("November");
        mMonthDatas.add("December");
        monthLoop.setItems(mMonthDatas);
        monthLoop.setCenterTextColor(getActivity().getResources()
                .getColor(R.color.black));
        monthLoop.setOuterTextColor(getActivity().getResources()
                .getColor(R.color.gray_bfbfbf));
        monthLoop.setItemsVisibleCount(9);
        monthLoop.setDividerColor(getActivity().getResources().getColor(R.color.trans));

        // The month wheel index is the month minus one, which matches selectedMonth taken from
        // getMonth.
        monthLoop.setCurrentPosition(getMonth() - 1);

        // Day, set 31 days by default
        for (int i = 1; i < 32; i++)
            mDaysDatas.add("" + i);
        // The day wheel always starts with 31 entries, whatever today's month is; it changes only
        // when the month or year wheel changes.
        dayLoop.setItems(mDaysDatas);
        dayLoop.setCenterTextColor(getActivity().getResources()
                .getColor(R.color.black));
        dayLoop.setOuterTextColor(getActivity().getResources().getColor(
                R.color.gray_bfbfbf));
        dayLoop.setItemsVisibleCount(9);
        dayLoop.setDividerColor(getActivity().getResources().getColor(R.color.trans));

        // The index is today's day minus one, which matches selectedDay.
        dayLoop.setCurrentPosition(getDay()-1);
        // The age is only the difference in years, so month and day do not change it; a year of
        // 1990 with current year Y shows Y - 1990.
        ageText.setText("You’re " + (getYear() - selectedYear)
                + " years old");
    }

    /**
     * Rebuilds birthdayValue and the age text from the three selected fields; each wheel listener
     * calls it after changing a field.
     */
    public void updateBirthday(){
        String day_st = "";
        String year_st;
        String month_st;

        month_st = selectedMonth < 10 ? "0" + selectedMonth : "" + selectedMonth;
        day_st = selectedDay < 10 ? "0" + selectedDay : "" + selectedDay;

        // Maps the padded month to its English name in the month_st field; the local month_st,
        // which stays numeric, is what goes into birthdayValue.
        switch (month_st){
            case "01":
                this.month_st = "January";
                break;
            case "02":
                this.month_st = "February";
                break;
            case "03":
                this.month_st = "March";
                break;
            case "04":
                this.month_st = "April";
                break;
            case "05":
                this.month_st = "May";
                break;
            case "06":
                this.month_st = "June";
                break;
            case "07":
                this.month_st = "July";
                break;
            case "08":
                this.month_st = "August";
                break;
            case "09":
                this.month_st = "September";
                break;
            case "10":
                this.month_st = "October";
                break;
            case "11":
                this.month_st = "November";
                break;
            case "12":
                this.month_st = "December";
                break;
        }
        year_st = selectedYear + "";
        // Example: year 1990, month 3 and day 7 give 1990-03-07.
        birthdayValue = "" + year_st + "-" + month_st + "-" + day_st;
        ageText.setText("You’re " + (getYear() - selectedYear)
                + " years old");
    }

    @Override
    public void onStart() {
        // This step registers itself with the RegisterActivity host as the current step on every
        // start.
        super.onStart();
        ((RegisterActivity) getActivity()).setCurrentFragment(this);
    }

    /**
     * getDay, getMonth and getYear each read today's date from DateFormatter.formatNow with their
     * pattern and return the result as an int.
     */
    public int getDay(){
        return DateFormatter.formatNow("dd");
    }

    public int getMonth(){
        return DateFormatter.formatNow("MM");
    }

    public int getYear(){
        return DateFormatter.formatNow("yyyy");
    }
}
