package com.altavel.dating.bbw.wink.presentation.view.u.sheet;

import android.view.View;

/**
 * Receives the clicks on the views of a BaseDialog's content (options sheets, alerts).
 */
public interface DeleteOptionsCallback {

    void onOptionClick(BaseDialog dialog, View view);
}
