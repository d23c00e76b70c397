package com.altavel.dating.bbw.wink.presentation.view.u.sheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.view.SelectableAdapter;

/**
 * A dialog body with a list of options between Cancel and Done buttons; tapping an option tells
 * the selection listener.
 */
public class OptionsPage extends PanelLayoutHolder {

    private ListView listView;
    private SelectionListener selectionListener;

    public OptionsPage() {
        super(R.layout.d_options);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, BaseDialog.DialogGravity gravity) {
        View sheet = super.createView(inflater, container, gravity);
        listView = (ListView) getView().findViewById(R.id.dialog_options_list);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (selectionListener != null) {
                selectionListener.onSelected(parent.getItemAtPosition(position), view, position);
            }
        });
        return sheet;
    }

    public void setAdapter(SelectableAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /**
     * One of the ListView choice modes, e.g. ListView.CHOICE_MODE_SINGLE (1).
     */
    public void setChoiceMode(int choiceMode) {
        listView.setChoiceMode(choiceMode);
    }

    /**
     * Listens to the Cancel (R.id.dialog_cancel) and Done (R.id.dialog_done) buttons.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        getView().findViewById(R.id.dialog_cancel).setOnClickListener(listener);
        getView().findViewById(R.id.dialog_done).setOnClickListener(listener);
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void refresh() {
        ((SelectableAdapter) listView.getAdapter()).notifyDataSetChanged();
    }
}
