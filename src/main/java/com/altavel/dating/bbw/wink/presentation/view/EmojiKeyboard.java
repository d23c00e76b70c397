package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.util.AttributeSet;

import sj.keyboard.XhsEmoticonsKeyBoard;

/**
 * The comment input bar with its emoticon panel.
 */
public class EmojiKeyboard extends XhsEmoticonsKeyBoard {

    public EmojiKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows or hides the whole bar; hiding it also closes the soft keyboard and the panel.
     */
    public void setBottomWidgetVisible(boolean visible) {
        if (!visible) {
            reset();
        }
        setVisibility(visible ? VISIBLE : GONE);
    }
}
