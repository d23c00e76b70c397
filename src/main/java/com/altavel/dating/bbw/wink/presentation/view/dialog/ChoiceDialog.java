/*
 * Shows a list of string entries as a single-choice sheet at the bottom of the screen, with one
 * entry, picked by index, left out of the list. The constructor copies the entries, builds the
 * adapter over them, drops the filtered index, and hands the adapter and this object's click
 * handling to the options page hosted by the dialog. Positions reported by the page are shifted
 * back to the caller's entry indices before they reach the selection listener. The cancel and done
 * buttons are handled in onClick.
 */
package com.altavel.dating.bbw.wink.presentation.view.dialog;

import android.content.Context;
import android.view.View;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.view.SelectableAdapter;
import com.altavel.dating.bbw.wink.presentation.view.SingleChoiceAdapter;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.DeleteOptionsCallback;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.DialogDismissListener;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.OptionsPage;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.SelectionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChoiceDialog implements View.OnClickListener{
    private DialogDismissListener listener;

    private SelectableAdapter optionsView;
    private BaseDialog dialog;
    private OptionsPage optionsPage;
    private DeleteOptionsCallback confirmListener;

    private List<String> items = new ArrayList<>();
    /**
     * Index into the original entries that is removed from the shown list; setSelectionListener
     * uses it to map positions back.
     */
    private final int filter;

    public ChoiceDialog(Context context, String[] entries, int filter) {
        this.addItems(entries);
        this.filter = filter;
        optionsView = new SingleChoiceAdapter(context, items);
        // Removal happens after the adapter is built over items, so each shown position at or
        // after filter is one less than its entry index.
        optionsView.removeItem(filter);
        optionsPage = new OptionsPage();
        dialog = new BaseDialog.BaseDialogBuilder(context)
                .setContentHolder(optionsPage)
                .setGravity(BaseDialog.DialogGravity.BOTTOM)
                .setBackgroundColor(android.R.color.white)
                .setCancelable(true)
                .create();
        optionsPage.setAdapter(optionsView);
        optionsPage.setChoiceMode(1);
        optionsPage.setOnClickListener(this);
    }

    private void addItems(String[] entries) {
        this.items.addAll(Arrays.asList(entries));
    }

    /**
     * Unlike dismiss, this reports the close to the dismiss listener, and only after the dialog is
     * already dismissed.
     */
    public void cancel() {
        dialog.dismiss();

        if (listener != null) {
            listener.onDismiss(dialog);
        }
    }

    /**
     * Closes the dialog without telling the dismiss listener.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void refreshOptions() {
        optionsPage.refresh();
    }

    public void setDismissListener(DialogDismissListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is given the tapped entry's index in the entries passed in, the removed one
     * counted.
     */
    public void setSelectionListener(SelectionListener listener) {
        // Example: entries A, B, C, D with filter 1 show A, C, D. Tapping C gives position 1,
        // which is at least filter, so the listener gets 2. Tapping A gives 0, which passes
        // through unchanged.
        optionsPage.setSelectionListener((item, view, position) -> listener.onSelected(item, view,
                filter >= 0 && position >= filter ? position + 1 : position));
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_cancel:
                cancel();
                break;
            // Done does not dismiss the dialog here; it only forwards to confirmListener when one
            // is set, leaving the close to that callback.
            case R.id.dialog_done:
                if (confirmListener != null) {
                    confirmListener.onOptionClick(dialog, view);
                }
                break;
        }
    }
}
