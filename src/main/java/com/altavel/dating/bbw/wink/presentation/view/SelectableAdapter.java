/*
 * Declares a list adapter that must also report its size and remove items by position.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.widget.BaseAdapter;

public abstract class SelectableAdapter extends BaseAdapter {

    public abstract int getSize();

    public abstract void removeItem(int position);

}
