package com.altavel.dating.bbw.wink.presentation.view.u.sheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The body of a BaseDialog: builds the sheet view for the dialog's gravity and exposes its content.
 */
public interface PanelContent {

    View createView(LayoutInflater inflater, ViewGroup container, BaseDialog.DialogGravity gravity);

    View getView();

    void addHeaderView(View view);

    void addFooterView(View view);

    /**
     * A colour resource id, applied by createView.
     */
    void setBackgroundColor(int colorRes);

    void setKeyListener(View.OnKeyListener listener);
}
