/*
 * Lets the user pick a birth date with three wheel pickers and reports it as a "yyyy-MM-dd"
 * string. initPickers seeds year, month and day from the "birth" extra, or from 1990 plus today's
 * month and day, then fills the wheels and positions them. The wheel listeners keep those fields,
 * the day list's length and the age text in step. updateBirthText rebuilds birthDate from the
 * fields after each change. Leaving through save or handleBackPress posts an IndexedText with
 * index 1 and birthDate on the default EventBus.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.IndexedText;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.loopview.LoopSelectListener;
import com.altavel.dating.bbw.wink.presentation.view.loopview.LoopView;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateFormatter;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.greenrobot.eventbus.EventBus;

public class BirthActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * month and day are 1-based: month 1 is January and day 1 is the first.
     */
    private int     day, month, year;
    private TextView    saveButton;
    private TextView    ageText;
    /**
     * Zero-padded "yyyy-MM-dd", which is the value posted on leaving.
     */
    private String      birthDate;
    private LoopView    dayLoopView, monthLoopView, yearLoopView;
    /**
     * Each wheel's index i selects entry i of its list, so listeners read the picked value from
     * these lists.
     */
    private ArrayList<String> years = new ArrayList<String>();
    private ArrayList<String> months = new ArrayList<String>();
    private ArrayList<String> days = new ArrayList<String>();
    private String      monthName = "";

    /**
     * The extra is expected as "yyyy-MM-dd". Example: "1985-03-07" gives year 1985, month 3 and
     * day 7. A dashed string with fewer than three parts throws here.
     */
    private void initPickers() {
        String birth = getIntent().getStringExtra("birth");
        if (AppHelper.isEmptyValue(birth) || !birth.contains("-")) {
            year = 1990;
            month = getMonth();
            day = getDay();
        } else {
            String[] element = birth.split("-");
            day = Integer.parseInt(element[2].startsWith("0")?element[2].substring(1):element[2]);
            month = Integer.parseInt(element[1].startsWith("0")?element[1].substring(1):element[1]);
            year = Integer.parseInt(element[0]);
        }
        String cMonth = (month<10)?("0"+month):(month+"");
        String cDay = (day<10)?("0"+day):(day+"");
        // A non-empty extra is kept as given; otherwise the string is built from the seeded
        // values.
        birthDate = AppHelper.isEmptyValue(birth)?("1990-"+cMonth+"-"+cDay):birth;
        // Only offer years for users who are at least 18
        for (int i = 1930; i < getYear() - 17; i++) {
            // With a current year Y, the last year offered is Y - 18.
            years.add(i+"");
        }
        yearLoopView.setItems(years);
        yearLoopView.setCenterTextColor(getResources().getColor(R.color.black));
        yearLoopView.setOuterTextColor(getResources().getColor(R.color.gray_bfbfbf));
        yearLoopView.setItemsVisibleCount(9);
        yearLoopView.setDividerColor(getResources().getColor(R.color.trans));
        // A seeded year outside the offered range matches no entry, so the wheel keeps its default
        // position.
        for (int i = 0; i < years.size(); i++) {
            if (Integer.parseInt(years.get(i)) == year) {
                yearLoopView.setCurrentPosition(i);
            }
        }
        months.add("January");
        months.add("February");
        months.add("March");
        months.add("April");
        months.add("May");
        months.add("June");
        months.add("July");
        months.add("August");
        months.add("September");
        months.add("October");
        months.add("November");
        months.add("December");
        monthLoopView.setItems(months);
        monthLoopView.setCenterTextColor(getResources().getColor(R.color.black));
        monthLoopView.setOuterTextColor(getResources().getColor(R.color.gray_bfbfbf));
        monthLoopView.setItemsVisibleCount(9);
        monthLoopView.setDividerColor(getResources().getColor(R.color.trans));
        for (int i = 0; i < months.size(); i++) {
            if (i ==(month-1)) {
                monthLoopView.setCurrentPosition(i);
            }
        }
        // The day wheel starts with 31 entries for any seeded month; only the month listener
        // resizes it.
        for (int i = 1; i < 32; i++) {
            days.add(i+"");
        }
        dayLoopView.setItems(days);
        dayLoopView.setCenterTextColor(getResources().getColor(R.color.black));
        dayLoopView.setOuterTextColor(getResources().getColor(R.color.gray_bfbfbf));
        dayLoopView.setItemsVisibleCount(9);
        dayLoopView.setDividerColor(getResources().getColor(R.color.trans));
        for (int i = 0; i < days.size(); i++) {
            if (Integer.parseInt(days.get(i)) == day) {
                dayLoopView.setCurrentPosition(i);
            }
        }
        // The age is worked out by ProfileHelper from the seeded birthDate.
        ageText.setText("You’re " + ProfileHelper.calculateAge(birthDate) + " years old");
    }

    /**
     * Gives the day wheel February's 29 days in a leap year and 28 otherwise, keeping the chosen
     * day where it still exists. Does nothing when the count is already right.
     */
    private void fillFebruaryDays() {
        int febDays = new GregorianCalendar().isLeapYear(year) ? 29 : 28;
        if (days.size() == febDays) {
            return;
        }
        days.clear();
        for (int i = 1; i <= febDays; i++) {
            days.add(i+"");
        }
        dayLoopView.setItems(days);
        // Example: day 31 in a leap year becomes 29, and the wheel moves to index 28.
        day = Math.min(day, days.size());
        dayLoopView.setCurrentPosition(day-1);
        updateBirthText();
    }

    private void setPickerListeners() {
        yearLoopView.setListener(new LoopSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // years maps the wheel index back to the calendar year.
                year = Integer.parseInt(years.get(index));
                updateBirthText();
                // February's length follows the year.
                if (month == 2) {
                    fillFebruaryDays();
                }
            }
        });
        monthLoopView.setListener(new LoopSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // The wheel index is 0-based and month is 1-based.
                month = index+1;
                updateBirthText();
                // Indexes 0, 2, 4, 6, 7, 9 and 11 are the 31-day months. February gets 29 days in
                // a leap year and 28 otherwise.
                if (index == 0 || index == 2 || index == 4 || index == 6 || index == 7 || index == 9 || index == 11) {
                    // The early return skips only the rebuild; updateBirthText has already run
                    // above.
                    if (days.size() == 31) {
                        return;
                    }
                    days.clear();
                    for (int i = 1; i < 32; i++) {
                        days.add(i+"");
                    }
                    dayLoopView.setItems(days);
                    // When the list is rebuilt, the chosen day is kept, capped at the month's last
                    // day, and the day wheel follows it.
                    day = Math.min(day, days.size());
                    dayLoopView.setCurrentPosition(day-1);
                    updateBirthText();
                } else if (index == 1) {
                    fillFebruaryDays();
                } else {
                    // Indexes 3, 5, 8 and 10 are the 30-day months; example: day 31 picked in
                    // March becomes day 30 on moving to June.
                    if (days.size() == 30) {
                        return;
                    }
                    days.clear();
                    for (int i = 1; i < 31; i++) {
                        days.add(i+"");
                    }
                    dayLoopView.setItems(days);
                    day = Math.min(day, days.size());
                    dayLoopView.setCurrentPosition(day-1);
                    updateBirthText();
                }
            }
        });
        dayLoopView.setListener(new LoopSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // Reads from days, which the month listener may have just rebuilt to 28, 29, 30 or
                // 31 entries.
                day = Integer.parseInt(days.get(index));
                updateBirthText();
            }
        });
    }

    private void bindViews() {
        saveButton = findViewById(R.id.save);
        ageText = findViewById(R.id.age_tv);
        dayLoopView = findViewById(R.id.loopView_day);
        yearLoopView = findViewById(R.id.loopView_year);
        monthLoopView = findViewById(R.id.loopView_month);
        saveButton.setOnClickListener(this);

        initPickers();
        setPickerListeners();
    }

    /**
     * Posts after the base handling; the save button routes here too, so both exits report the
     * current birthDate.
     */
    @Override
    protected void handleBackPress() {
        super.handleBackPress();
        EventBus.getDefault().post(new IndexedText(1, birthDate));
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_birth);
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.age);
        bindViews();
    }

    /**
     * Today's day of month, from DateFormatter formatting the current date with the pattern.
     */
    public int getDay() {
        return DateFormatter.formatNow("dd");
    }

    public int getMonth() {
        return DateFormatter.formatNow("MM");
    }

    public int getYear() {
        return DateFormatter.formatNow("yyyy");
    }

    /**
     * Zero-pads the month and day before joining them. Example: year 1992, month 3 and day 7 give
     * "1992-03-07", and monthName becomes "March".
     */
    public void updateBirthText(){
        String cMonth = (month<10)?("0"+month):(month+"");
        String cDay = (day<10)?("0"+day):(day+"");
        switch (cMonth){
            case "01":
                monthName = "January";
                break;
            case "02":
                monthName = "February";
                break;
            case "03":
                monthName = "March";
                break;
            case "04":
                monthName = "April";
                break;
            case "05":
                monthName = "May";
                break;
            case "06":
                monthName = "June";
                break;
            case "07":
                monthName = "July";
                break;
            case "08":
                monthName = "August";
                break;
            case "09":
                monthName = "September";
                break;
            case "10":
                monthName = "October";
                break;
            case "11":
                monthName = "November";
                break;
            case "12":
                monthName = "December";
                break;
        }
        birthDate=year+"-"+cMonth+"-"+cDay;
        ageText.setText("You’re " + ProfileHelper.calculateAge(birthDate) + " years old");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                handleBackPress();
                break;
            default:
                break;
        }
    }
}
