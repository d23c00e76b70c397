/*
 * Blocks every touch from reaching the children by default, and lets them through once
 * setIntercepted(false) is called.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * While intercepted, touches stop at this layout and never reach its children.
 */
public class InterceptedRelativeLayout extends RelativeLayout {

    private boolean intercepted = true;

    public InterceptedRelativeLayout(Context context) {
        super(context);
    }

    public InterceptedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIntercepted(boolean intercepted) {
        this.intercepted = intercepted;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // True sends the rest of the gesture to this layout's own onTouchEvent; otherwise
        // RelativeLayout's usual interception applies.
        return intercepted || super.onInterceptTouchEvent(ev);
    }
}
