/*
 * Shows a bottom dialog of year, month and day pickers limited to the days between a start and an
 * end date, and reports the chosen day as a yyyy-MM-dd string. show checks the bounds, computes
 * the range fields, seeds the working calendar and fills all three lists, and only then attaches
 * the picker listeners. Picking a year rebuilds the months and, shortly after, the days; picking a
 * month rebuilds the days. Each rebuild moves calendar to the first allowed entry, and the hour
 * and minute pickers from the layout stay hidden.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.PanelLayoutHolder;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import org.feezu.liuli.timeselector.Utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.feezu.liuli.timeselector.view.PickerView;

import com.altavel.dating.bbw.wink.tool.ToastUtils;
public class DatePickerController {

    private PickerView yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;
    private TextView cancelText, selectText, titleText, hourText, minuteText;

    private Context context;
    private BaseDialog dialog;

    /**
     * Working selection: the pickers write into it and onConfirm reports it. show seeds it from
     * defaultTime or from the start date.
     */
    private Calendar calendar;

    private OnDateSelectedListener listener;

    /**
     * Bounds fixed at construction; show refuses to open unless start is strictly before end.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;

    /**
     * Months here are 1-based, while Calendar.MONTH is 0-based, hence the +1 and -1 wherever the
     * two meet.
     */
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;

    /**
     * Despite their names, these flags are true when the values differ. sameYear means the years
     * differ. sameMonth means the year is the same but the months differ. sameDay means the year
     * and month are the same.
     */
    private boolean sameYear, sameMonth, sameDay;

    public final String DATE_FORMAT = "yyyy-MM-dd";

    private final int maxMinute = 59;
    private int maxHour = 23;
    private final int minMinute = 0;
    private int minHour = 0;
    private final int maxMonth = 12;

    /**
     * Years hold plain numbers, while months and days hold zero-padded strings, so lookups against
     * them must use the same formatting.
     */
    private ArrayList<String> years;
    private ArrayList<String> months;
    private ArrayList<String> days;

    private final long animDuration = 200;
    private final long scrollDelay = 90;

    public DatePickerController(Context context, OnDateSelectedListener listener, Date start, Date end) {
        this.context = context;
        this.listener = listener;
        calendar = Calendar.getInstance(Locale.ENGLISH);
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        startCalendar.setTime(start);
        endCalendar.setTime(end);
        buildDialog();
        findViews();
    }

    private void bindListeners() {
        yearPicker.setOnSelectListener(
                (text) -> onYearSelected(text));
        monthPicker.setOnSelectListener(
                (text) -> onMonthSelected(text));
        dayPicker.setOnSelectListener(
                (text) -> onDaySelected(text));
    }

    /**
     * Rebuilds the day list for calendar's year and month: from startDay in the start month, up to
     * endDay in the end month, otherwise the whole month. When start and end share a month, the
     * first branch wins. Example: start 2023-03-15 with calendar in March 2023 gives 15 to 31.
     */
    private void updateDays() {
        days.clear();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;

        if (year == startYear && month == startMonth) {
            for (int i = startDay; i <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                days.add(twoDigits(i));
            }
        } else if (year == endYear && month == endMonth) {
            for (int i = 1; i <= endDay; i++) {
                days.add(twoDigits(i));
            }
        } else {
            for (int i = 1; i <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                days.add(twoDigits(i));
            }
        }
        // Moves calendar onto the first listed day so it matches the picker, which is reset to
        // index 0 just below.
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(days.get(0)));
        dayPicker.setData(days);
        dayPicker.setSelected(0);
        animateScale(animDuration, dayPicker);
    }

    /**
     * Pulses the view: it fades out and back in while growing to 1.3 times its size and returning,
     * over animDuration milliseconds.
     */
    private void animateScale(long animDuration, View target) {
        ObjectAnimator yearAnimator = ObjectAnimator.ofPropertyValuesHolder(
                target,
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f, 1.0f),
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.3f, 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.3f, 1.0f));
        yearAnimator.setDuration(animDuration);
        yearAnimator.start();
    }

    /**
     * A picker with one entry or none cannot scroll. Only refreshPickers calls this, so rebuilds
     * after a year or month pick leave the flags as they were.
     */
    private void updateScrollable() {
        yearPicker.setCanScroll(years.size() > 1);
        monthPicker.setCanScroll(months.size() > 1);
        dayPicker.setCanScroll(days.size() > 1);
    }

    public interface OnDateSelectedListener {

        void onDateSelected(String date);
    }

    /**
     * Pads to two digits, e.g. 7 gives "07" and 12 gives "12".
     */
    private String twoDigits(int number) {
        return number < 10 ? "0" + String.valueOf(number) : String.valueOf(number);
    }

    /**
     * Creates the lists on first use and empties them, so a later show starts from fresh lists.
     */
    private void ensureLists() {
        if (years == null) years = new ArrayList<>();
        if (months == null) months = new ArrayList<>();
        if (days == null) days = new ArrayList<>();
        years.clear();
        months.clear();
        days.clear();
    }

    private void buildDialog() {
        if (dialog == null) {
            dialog = new BaseDialog.BaseDialogBuilder(context)
                    .setCancelable(false)
                    .setContentHolder(new PanelLayoutHolder(R.layout.p_date_selector))
                    .setGravity(BaseDialog.DialogGravity.BOTTOM)
                    .create();
        }
    }

    private void computeRanges() {
        startYear = startCalendar.get(Calendar.YEAR);
        startMonth = startCalendar.get(Calendar.MONTH) + 1;
        startDay = startCalendar.get(Calendar.DAY_OF_MONTH);

        endYear = endCalendar.get(Calendar.YEAR);
        endMonth = endCalendar.get(Calendar.MONTH) + 1;
        endDay = endCalendar.get(Calendar.DAY_OF_MONTH);

        // If start and end share year and month, sameDay is true and fillLists offers the days
        // between them.
        sameYear = startYear != endYear;
        sameMonth = sameYear ? false : startMonth != endMonth;
        sameDay = !sameYear && !sameMonth;
    }

    /**
     * Builds all three lists from the range flags and the seeded calendar, then pushes them to the
     * pickers.
     */
    private void fillLists() {
        ensureLists();

        // Years differ: all years in the range; months and days start at the start date only when
        // the selected date lies in the start year and month.
        if (sameYear) {
            for (int i = startYear; i <= endYear; i++) {
                years.add(String.valueOf(i));
            }
            boolean inStartYear = calendar.get(Calendar.YEAR) == startYear;
            for (int i = inStartYear ? startMonth : 1; i <= 12; i++) {
                months.add(twoDigits(i));
            }
            boolean inStartMonth = inStartYear && calendar.get(Calendar.MONTH) + 1 == startMonth;
            // The upper bound here is the length of the start month as startCalendar reports it,
            // whatever month calendar holds.
            for (int i = inStartMonth ? startDay : 1; i <= startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                days.add(twoDigits(i));
            }
        } else if (sameMonth) {
            years.add(String.valueOf(startYear));
            for (int i = startMonth; i <= endMonth; i++) {
                months.add(twoDigits(i));
            }
            for (int i = startDay; i <= startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                days.add(twoDigits(i));
            }
        } else if (sameDay) {
            years.add(String.valueOf(startYear));
            months.add(twoDigits(startMonth));
            for (int i = startDay; i <= endDay; i++) {
                days.add(twoDigits(i));
            }
        }
        refreshPickers();
    }

    private void findViews() {
        yearPicker = (PickerView) dialog.getHolderView().findViewById(R.id.year_pv);
        monthPicker = (PickerView) dialog.getHolderView().findViewById(R.id.month_pv);
        dayPicker = (PickerView) dialog.getHolderView().findViewById(R.id.day_pv);
        hourPicker = (PickerView) dialog.getHolderView().findViewById(R.id.hour_pv);
        minutePicker = (PickerView) dialog.getHolderView().findViewById(R.id.minute_pv);
        cancelText = (TextView) dialog.getHolderView().findViewById(R.id.tv_cancle);
        selectText = (TextView) dialog.getHolderView().findViewById(R.id.tv_select);
        titleText = (TextView) dialog.getHolderView().findViewById(R.id.tv_title);
        hourText = (TextView) dialog.getHolderView().findViewById(R.id.hour_text);
        minuteText = (TextView) dialog.getHolderView().findViewById(R.id.minute_text);

        hourPicker.setVisibility(View.GONE);
        minutePicker.setVisibility(View.GONE);
        hourText.setVisibility(View.GONE);
        minuteText.setVisibility(View.GONE);

        cancelText.setOnClickListener(v -> onCancel(v));
        selectText.setOnClickListener(v -> onConfirm(v));
    }

    private void onYearSelected(String selected) {
        calendar.set(Calendar.YEAR, Integer.parseInt(selected));
        updateMonths();
    }

    /**
     * The day is pinned to 1 before the month changes; otherwise day 31 followed by month 02 would
     * resolve to 3 March in a non-leap year when calendar is next read.
     */
    private void onMonthSelected(String selected) {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, Integer.parseInt(selected) - 1);
        updateDays();
    }

    private void onDaySelected(String selected) {
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(selected));
    }

    private void onCancel(View view) {
        dialog.dismiss();
    }

    /**
     * Example: calendar on 15 March 2023 is reported as 2023-03-15.
     */
    private void onConfirm(View view) {
        listener.onDateSelected(DateUtil.format(calendar.getTime(), DATE_FORMAT));
        dialog.dismiss();
    }

    /**
     * Selects the entries matching calendar, falling back to index 0 when a value is missing from
     * its list (indexOf gives -1); a defaultTime in a year outside the range selects the first
     * year. calendar is then rewritten from the selected entries so it agrees with what the
     * pickers show.
     */
    private void refreshPickers() {
        yearPicker.setData(years);
        monthPicker.setData(months);
        dayPicker.setData(days);
        int yearIndex = Math.max(0, years.indexOf(String.valueOf(calendar.get(Calendar.YEAR))));
        int monthIndex = Math.max(0, months.indexOf(twoDigits(calendar.get(Calendar.MONTH) + 1)));
        int dayIndex = Math.max(0, days.indexOf(twoDigits(calendar.get(Calendar.DAY_OF_MONTH))));
        yearPicker.setSelected(yearIndex);
        monthPicker.setSelected(monthIndex);
        dayPicker.setSelected(dayIndex);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, Integer.parseInt(years.get(yearIndex)));
        calendar.set(Calendar.MONTH, Integer.parseInt(months.get(monthIndex)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(days.get(dayIndex)));
        updateScrollable();
    }

    /**
     * Rebuilds the month list for calendar's year: from startMonth in the start year, up to
     * endMonth in the end year, otherwise all twelve. The start-year branch is checked first.
     */
    private void updateMonths() {
        months.clear();
        int year = calendar.get(Calendar.YEAR);

        if (year == startYear) {
            for (int i = startMonth; i <= 12; i++) months.add(twoDigits(i));
        } else if (year == endYear) {
            for (int i = 1; i <= endMonth; i++) months.add(twoDigits(i));
        } else {
            for (int i = 1; i <= 12; i++) months.add(twoDigits(i));
        }
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, Integer.parseInt(months.get(0)) - 1);
        monthPicker.setData(months);
        monthPicker.setSelected(0);
        animateScale(animDuration, monthPicker);
        // Days are rebuilt 90 ms later through the picker's message queue; until then calendar
        // holds day 1 of the new month and the day picker still shows the old list.
        monthPicker.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDays();
            }
        }, scrollDelay);
    }

    public void setLoop(boolean isLoop) {
        yearPicker.setIsLoop(isLoop);
        monthPicker.setIsLoop(isLoop);
        dayPicker.setIsLoop(isLoop);
        hourPicker.setIsLoop(isLoop);
        minutePicker.setIsLoop(isLoop);
    }

    public void show(String defaultTime) {
        // Equal start and end are rejected too; nothing is built or shown in that case.
        if (startCalendar.getTime().getTime() >= endCalendar.getTime().getTime()) {
            ToastUtils.show("start>end");
            return;
        }
        computeRanges();
        if (AppHelper.isEmptyValue(defaultTime)) {
            calendar.setTime(startCalendar.getTime());
        } else {
            // defaultTime must match DATE_FORMAT; a value whose year, month or day is not in the
            // lists ends up on the first entry of that list in refreshPickers.
            calendar.setTime(DateUtil.parse(defaultTime, DATE_FORMAT));
        }
        fillLists();
        bindListeners();
        dialog.show();
    }
}
