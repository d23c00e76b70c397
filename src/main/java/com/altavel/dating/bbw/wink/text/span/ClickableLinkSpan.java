package com.altavel.dating.bbw.wink.text.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A tappable span that hands the tap to a listener. It draws without underline and keeps the
 * text colour, so a ForegroundColorSpan on the same range sets the link colour.
 */
public class ClickableLinkSpan extends ClickableSpan {
    private final View.OnClickListener listener;

    public ClickableLinkSpan(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        listener.onClick(widget);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
