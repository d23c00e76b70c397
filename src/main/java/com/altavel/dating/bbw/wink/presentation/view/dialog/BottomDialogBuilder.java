/*
 * Static factories for the bottom sheets and pickers, each built from the given context. create
 * and createChoice hand the dialog back for the caller to show. showDatePicker and
 * showLocationPicker show at once and report the choice through the listener they are given.
 */
package com.altavel.dating.bbw.wink.presentation.view.dialog;

import android.content.Context;

import androidx.annotation.LayoutRes;

import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.presentation.view.DatePickerController;
import com.altavel.dating.bbw.wink.presentation.view.LocationPicker;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.DeleteOptionsCallback;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.PanelLayoutHolder;

import java.util.Calendar;

/**
 * The bottom sheets: an options layout, a single-choice list, the birthday picker and the
 * country/state/city picker.
 */
public class BottomDialogBuilder {

    /**
     * A bottom sheet of the given layout; clicks on its views go to listener.
     */
    public static BaseDialog create(Context context, @LayoutRes int layoutRes, DeleteOptionsCallback listener, boolean cancelable) {
        // Bottom-aligned sheet of the given layout. When cancelable is false, the caller's
        // listener must close it.
        return new BaseDialog.BaseDialogBuilder(context)
                .setCancelable(cancelable)
                .setContentHolder(new PanelLayoutHolder(layoutRes))
                .setGravity(BaseDialog.DialogGravity.BOTTOM)
                .setOnClickListener(listener)
                .create();
    }

    public static ChoiceDialog createChoice(Context context, String[] entries, int filter) {
        // Entries and filter go to ChoiceDialog unchanged.
        return new ChoiceDialog(context, entries, filter);
    }

    /**
     * Birthdays from 1930-01-01 to 18 years before today; birthday ("yyyy-MM-dd") is preselected.
     */
    public static void showDatePicker(Context context, String birthday, DatePickerController.OnDateSelectedListener listener) {
        Calendar start = Calendar.getInstance();
        // set changes only year, month and day, so the start keeps the current time of day.
        start.set(1930, Calendar.JANUARY, 1);
        Calendar end = Calendar.getInstance();
        // Subtracting whole years keeps month and day. From 29 February it lands on 28 February of
        // a non-leap year.
        end.add(Calendar.YEAR, -18);
        // Both limits are passed as Date. birthday goes to show as the preset value.
        new DatePickerController(context, listener, start.getTime(), end.getTime()).show(birthday);
    }

    public static void showLocationPicker(Context context, LocationNode country, LocationNode state, LocationNode city,
                                          LocationPicker.OnLocationSelectedListener listener) {
        // The current country, state and city are handed to show together, and listener is given
        // to the picker.
        new LocationPicker(context, listener).show(country, state, city);
    }
}
