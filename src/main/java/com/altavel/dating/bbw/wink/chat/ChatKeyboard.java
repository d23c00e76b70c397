/*
 * Customises the third-party emoticon keyboard bar for chat. It inflates the app's own layout,
 * binds its views to public fields, and styles the text field. Text changes show the send button
 * only while there is input. Click handling switches between the emoticon panel (key -1), the
 * multimedia panel (key -2) and a voice mode. `faceFuncShown` records whether the emoticon panel
 * is open, and `onFuncChange`, `onClick` and `reset` keep it and the face icon in agreement. After
 * the soft keyboard closes, the multimedia panel is returned to its default height.
 */
package com.altavel.dating.bbw.wink.chat;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.emoji.EmoticonSpanFilter;
import com.altavel.dating.bbw.wink.tool.FontCache;

import org.libpag.PAGView;

import sj.keyboard.XhsEmoticonsKeyBoard;
import sj.keyboard.utils.EmoticonsKeyboardUtils;

public class ChatKeyboard extends XhsEmoticonsKeyBoard implements TextWatcher {

    public Button sendButton;
    public EditText chatEditText;
    private View rootView;
    public LinearLayout hiLayout, heyLayout, photoButton, videoButton, voiceLayout, picButton, voiceButton,
            seeYouLayout, fastHiLayout, chatEditUi;

    public PAGView voicePag;
    public ImageView voiceImage, faceButtonImage;
    public TextView timeText, voiceTitle, hiText, heyText, seeYouText;
    public Button voiceUpButton;
    /**
     * Height in dip, converted to pixels for the screen density, so roughly 300 px at a density of
     * 3.
     */
    public final int defaultFuncHeight = 100;
    /**
     * True only while the emoticon panel is open. The face button reads it to decide between
     * closing and opening that panel.
     */
    public boolean faceFuncShown = false;

    public ChatKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void OnSoftClose() {
        super.OnSoftClose();
        // -2 is the multimedia panel key
        if (mLyKvml.getCurrentFuncKey() == -2) {
            setFuncViewHeight(EmoticonsKeyboardUtils.dip2px(this.getContext(), defaultFuncHeight));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // For example, typing one character shows the send button, and deleting it hides the
        // button again.
        if (s.length() > 0) {
            mBtnSend.setVisibility(View.VISIBLE);
        } else {
            mBtnSend.setVisibility(View.GONE);
        }
    }

    @Override
    protected void checkVoice() {
        // The voice icon is shown as selected while the voice button is visible, that is, while
        // the keyboard is in voice mode.
        if (mBtnVoice.isShown()) {
            mBtnVoiceOrText.setImageResource(R.mipmap.key_voice_sel);
        } else {
            mBtnVoiceOrText.setImageResource(R.mipmap.key_voice);
        }
    }

    protected void resetVoiceView() {
        // Acts only while the app-wide welcome flag is set, and it clears the flag, so this runs
        // at most once until the flag is set again.
        if (BBWinkApp.showingWelcome) {
            voiceImage.setImageResource(R.mipmap.key_voice);
            voiceLayout.setVisibility(GONE);
            BBWinkApp.showingWelcome = false;
        }
    }

    /**
     * Returns only the send button bound in `inflateKeyboardBar`.
     */
    public Button getButtons() {
        return this.sendButton;
    }

    public EditText getEditText() {
        return this.chatEditText;
    }

    @Override
    protected void inflateKeyboardBar() {
        // Inflating with this view as the parent adds the layout's children to the keyboard
        // itself. Every bound field below stays null until this has run.
        rootView = mInflater.inflate(R.layout.layout_send_chat_message, this);
        chatEditUi = (LinearLayout) rootView.findViewById(R.id.chat_edit_ui);
        chatEditText = (EditText) rootView.findViewById(R.id.et_chat);
        sendButton = (Button) rootView.findViewById(R.id.send);
        voiceButton = (LinearLayout) rootView.findViewById(R.id.voicebtn);
        fastHiLayout = (LinearLayout) rootView.findViewById(R.id.fast_hi);
        heyLayout = (LinearLayout) rootView.findViewById(R.id.hey);
        hiLayout = (LinearLayout) rootView.findViewById(R.id.hi);
        seeYouLayout = (LinearLayout) rootView.findViewById(R.id.see_you);
        seeYouText = (TextView) rootView.findViewById(R.id.tv_see_you);
        hiText = (TextView) rootView.findViewById(R.id.tv_hi);
        heyText = (TextView) rootView.findViewById(R.id.tv_hey);
        photoButton = (LinearLayout) rootView.findViewById(R.id.photobtn);
        picButton = (LinearLayout) rootView.findViewById(R.id.picbtn);
        videoButton = (LinearLayout) rootView.findViewById(R.id.videobtn);
        voiceLayout = (LinearLayout) rootView.findViewById(R.id.voicelin);
        voiceImage = (ImageView) rootView.findViewById(R.id.voice);
        voiceTitle = (TextView) rootView.findViewById(R.id.titlevoice);
        timeText = (TextView) rootView.findViewById(R.id.time);
        voiceUpButton = (Button) rootView.findViewById(R.id.voiceup);
        voicePag = (PAGView) rootView.findViewById(R.id.voice_pag);
        faceButtonImage = (ImageView) rootView.findViewById(R.id.btn_face);
    }

    @Override
    protected void initEditView() {
        mEtChat.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Makes the field focusable on the first touch. Returning false lets the normal
                // touch handling place the cursor and open the keyboard.
                if (!mEtChat.isFocused()) {
                    mEtChat.setFocusable(true);
                    mEtChat.setFocusableInTouchMode(true);
                }
                return false;
            }
        });
        mEtChat.addTextChangedListener(this);
        // Fonts come from `FontCache`, so the four views share one typeface per asset name.
        mEtChat.setTypeface(FontCache.getTypeface("normal.ttf", this.getContext()));
        seeYouText.setTypeface(FontCache.getTypeface("normal.ttf", this.getContext()));
        hiText.setTypeface(FontCache.getTypeface("normal.ttf", this.getContext()));
        heyText.setTypeface(FontCache.getTypeface("normal.ttf", this.getContext()));
        // Turns emoticon codes typed or pasted into the field into spans.
        mEtChat.addEmoticonFilter(new EmoticonSpanFilter());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onFuncChange(int key) {
        // -1 is the emoticon panel key
        if (-1 == key) {
            faceFuncShown = true;
            mBtnFace.setImageResource(R.mipmap.key_em_sel);
        } else {
            mBtnFace.setImageResource(R.mipmap.key_em);
            faceFuncShown = false;
        }
        checkVoice();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_multimedia) {
            // Toggling on key -2 opens or closes the multimedia panel. Its height is then forced
            // back to the default, whatever height the panel had before.
            toggleFuncView(-2);
            setFuncViewHeight(EmoticonsKeyboardUtils.dip2px(this.getContext(), defaultFuncHeight));
        } else if (id == R.id.btn_face) {
            if (faceFuncShown) {
                // When the emoticon panel is already open, a second tap closes both the soft
                // keyboard and every panel instead of toggling to the keyboard.
                EmoticonsKeyboardUtils.closeSoftKeyboard(this.getContext());
                mLyKvml.hideAllFuncView();
                faceFuncShown = false;
                mBtnFace.setImageResource(R.mipmap.key_em);
            } else {
                toggleFuncView(-1);
                faceFuncShown = true;
            }
            // Runs on every tap of the face button, whether the panel opens or closes.
            resetVoiceView();
        } else if (id == R.id.btn_voice_or_text) {
            // The current visibility of the voice button decides the direction, so each tap flips
            // between text and voice mode.
            if (mBtnVoice.isShown()) {
                showText();
            } else {
                showVoice();
            }
            checkVoice();
        }

    }

    @Override
    protected void showText() {
        // Restores the text field and face button but does not reopen the soft keyboard.
        mEtChat.setVisibility(VISIBLE);
        mBtnFace.setVisibility(VISIBLE);
        mBtnVoice.setVisibility(GONE);
    }

    @Override
    protected void showVoice() {
        mEtChat.setVisibility(GONE);
        mBtnVoice.setVisibility(VISIBLE);
        // Entering voice mode closes the keyboard and all panels, so no text input surface is left
        // open.
        reset();
    }

    @Override
    public void reset() {
        // Closes the soft keyboard and all panels, then clears the emoticon flag and icon so the
        // next face tap opens the panel.
        EmoticonsKeyboardUtils.closeSoftKeyboard(this.getContext());
        mLyKvml.hideAllFuncView();
        faceFuncShown = false;
        mBtnFace.setImageResource(R.mipmap.key_em);
    }
}
