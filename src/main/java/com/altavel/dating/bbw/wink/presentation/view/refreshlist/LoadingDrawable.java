package com.altavel.dating.bbw.wink.presentation.view.refreshlist;

import android.content.Context;
import android.view.View;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * The circular loading arrow of the list refresh header and footer; it redraws its host view.
 */
public class LoadingDrawable extends CircularProgressDrawable {

    private final View host;

    public LoadingDrawable(Context context, View host) {
        super(context);
        this.host = host;
        setStyle(DEFAULT);
    }

    public void showArrow(boolean show) {
        setArrowEnabled(show);
    }

    @Override
    public void invalidateSelf() {
        super.invalidateSelf();
        host.invalidate();
    }
}
