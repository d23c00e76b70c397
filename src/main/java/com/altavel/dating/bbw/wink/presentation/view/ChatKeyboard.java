/*
 * Customises an emoticon keyboard bar for chat. It inflates l_send_msg as the bar, treats function
 * key -2 as a media panel fixed at funcViewHeight dp and -1 as the emoji panel, and toggles
 * between text and voice input. The send button appears only while the field holds text, through
 * the TextWatcher registered in initEditView.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.emoji.EmoticonSpanFilter;

import sj.keyboard.XhsEmoticonsKeyBoard;
import sj.keyboard.utils.EmoticonsKeyboardUtils;

public class ChatKeyboard extends XhsEmoticonsKeyBoard implements TextWatcher {

    /**
     * Height in dp of the media panel; it is converted to pixels wherever it is applied.
     */
    public final int funcViewHeight = 100;

    public ChatKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void OnSoftClose() {
        super.OnSoftClose();
        // When the soft keyboard closes while the media panel (-2) is current, its height is set
        // back to funcViewHeight.
        if (mLyKvml.getCurrentFuncKey() == -2) {
            setFuncViewHeight(EmoticonsKeyboardUtils
                    .dip2px(getContext(), funcViewHeight));
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The media panel's height is forced to funcViewHeight each time it is toggled.
        if(i == R.id.btn_multimedia) {
            toggleFuncView(-2);
            setFuncViewHeight(EmoticonsKeyboardUtils
                    .dip2px(getContext(), funcViewHeight));
        } else if (i == R.id.btn_face) {
            toggleFuncView(-1);
        } else if (i == R.id.btn_voice_or_text) {
            // Switches to whichever mode is not showing, then refreshes the toggle icon.
            if(mBtnVoice.isShown()) {
                showText();
            } else {
                showVoice();
            }
            checkVoice();
        }
    }

    @Override
    public void onFuncChange(int key) {
        // While the emoji panel (-1) is open the face button shows the keyboard icon; otherwise it
        // shows the smile icon.
        if(-1 == key) {
            mBtnFace.setImageResource(R.drawable.chat_keyboard);
        } else {
            mBtnFace.setImageResource(R.drawable.chat_smile);
        }
        checkVoice();
    }

    @Override
    protected void inflateKeyboardBar() {
        mInflater.inflate(R.layout.l_send_msg, this);
    }

    @Override
    protected void initEditView() {
        mEtChat.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Restores focusability on touch; returning false lets the field still handle the
                // touch normally.
                if(!mEtChat.isFocused()) {
                    mEtChat.setFocusable(true);
                    mEtChat.setFocusableInTouchMode(true);
                }
                return false;
            }
        });
        mEtChat.addTextChangedListener(this);
        mEtChat.addEmoticonFilter(new EmoticonSpanFilter());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // One character is enough to show send, and clearing all text hides it again.
        if(s.length() > 0) {
            mBtnSend.setVisibility(VISIBLE);
        } else {
            mBtnSend.setVisibility(GONE);
        }
    }

    @Override
    public void reset() {
        EmoticonsKeyboardUtils.closeSoftKeyboard(getContext());
        mLyKvml.hideAllFuncView();
        mBtnFace.setImageResource(R.drawable.chat_smile);
    }

    @Override
    protected void showText() {
        mEtChat.setVisibility(VISIBLE);
        mBtnFace.setVisibility(VISIBLE);
        mBtnVoice.setVisibility(GONE);
    }

    @Override
    protected void showVoice() {
        // reset runs first, closing the soft keyboard and any panel before the text field is
        // hidden.
        reset();
        mEtChat.setVisibility(GONE);
        mBtnVoice.setVisibility(VISIBLE);
    }

    @Override
    protected void checkVoice() {
        if(mBtnVoice.isShown()) {
            mBtnVoiceOrText.setImageResource(R.drawable.chat_keyboard);
        } else {
            mBtnVoiceOrText.setImageResource(R.drawable.chat_voice);
        }
    }

}
