package com.altavel.dating.bbw.wink.presentation.view.u.sheet;

import android.view.View;

/**
 * Told which entry of an OptionsPage was tapped.
 */
public interface SelectionListener {

    void onSelected(Object item, View view, int position);
}
