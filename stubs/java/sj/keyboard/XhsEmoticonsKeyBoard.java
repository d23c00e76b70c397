// Stand-in for XhsEmoticonsKeyBoard (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry): an input
// bar over a panel area that holds the emoticon pages (key -1) and an app panel (key -2). The bar comes from
// inflateKeyboardBar: a subclass inflates its own, whose views are found by the ids et_chat, btn_face,
// btn_multimedia, btn_voice_or_text, btn_voice and btn_send; the default bar is built here.
package sj.keyboard;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import sj.keyboard.adpater.PageSetAdapter;
import sj.keyboard.utils.EmoticonsKeyboardUtils;
import sj.keyboard.widget.EmoticonsEditText;
import sj.keyboard.widget.EmoticonsToolBarView;
import sj.keyboard.widget.FuncLayout;

public class XhsEmoticonsKeyBoard extends LinearLayout implements View.OnClickListener, FuncLayout.OnFuncChangeListener {
    public static final int FUNC_TYPE_EMOTION = -1;
    public static final int FUNC_TYPE_APPPS = -2;

    protected LayoutInflater mInflater;
    protected EmoticonsEditText mEtChat;
    protected ImageView mBtnVoiceOrText;
    protected Button mBtnVoice;
    protected ImageView mBtnFace;
    protected ImageView mBtnMultimedia;
    protected Button mBtnSend;
    protected FuncLayout mLyKvml;
    protected ViewPager mEmoticonsFuncView;
    protected EmoticonsToolBarView mEmoticonsToolBarView;
    private boolean softKeyboardPop;

    public XhsEmoticonsKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mInflater = LayoutInflater.from(context);
        inflateKeyboardBar();
        mLyKvml = new FuncLayout(context);
        addView(mLyKvml, new LayoutParams(LayoutParams.MATCH_PARENT, EmoticonsKeyboardUtils.dip2px(context, 240)));
        initView();
        initFuncView();
        initEditView();
        getViewTreeObserver().addOnGlobalLayoutListener(this::watchSoftKeyboard);
    }

    /**
     * This stub builds the default bar in code from platform icons and buttons, while the
     * library's keyboard inflates its own bar layout here; views that a subclass inflates are
     * looked up by id name in initView.
     */
    protected void inflateKeyboardBar() {
        Context context = getContext();
        LinearLayout bar = new LinearLayout(context);
        mBtnVoiceOrText = new ImageView(context);
        mBtnVoiceOrText.setImageResource(android.R.drawable.ic_btn_speak_now);
        mBtnVoice = new Button(context);
        mBtnVoice.setVisibility(GONE);
        mEtChat = new EmoticonsEditText(context);
        mBtnFace = new ImageView(context);
        mBtnFace.setImageResource(android.R.drawable.btn_star_big_off);
        mBtnMultimedia = new ImageView(context);
        mBtnMultimedia.setImageResource(android.R.drawable.ic_menu_add);
        mBtnSend = new Button(context);
        mBtnSend.setText(android.R.string.ok);
        mBtnSend.setVisibility(GONE);
        int size = EmoticonsKeyboardUtils.dip2px(context, 40);
        bar.addView(mBtnVoiceOrText, new LayoutParams(size, size));
        bar.addView(mBtnVoice, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(mEtChat, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(mBtnFace, new LayoutParams(size, size));
        bar.addView(mBtnMultimedia, new LayoutParams(size, size));
        bar.addView(mBtnSend, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(T current, String idName) {
        if (current != null) {
            return current;
        }
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        return id == 0 ? null : (T) findViewById(id);
    }

    protected void initView() {
        mEtChat = find(mEtChat, "et_chat");
        mBtnVoiceOrText = find(mBtnVoiceOrText, "btn_voice_or_text");
        mBtnVoice = find(mBtnVoice, "btn_voice");
        mBtnFace = find(mBtnFace, "btn_face");
        mBtnMultimedia = find(mBtnMultimedia, "btn_multimedia");
        mBtnSend = find(mBtnSend, "btn_send");
        for (View v : new View[]{mBtnVoiceOrText, mBtnFace, mBtnMultimedia}) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    protected void initFuncView() {
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(VERTICAL);
        mEmoticonsFuncView = new ViewPager(getContext());
        mEmoticonsFuncView.setId(View.generateViewId());
        panel.addView(mEmoticonsFuncView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mEmoticonsToolBarView = new EmoticonsToolBarView(getContext());
        panel.addView(mEmoticonsToolBarView, new LayoutParams(LayoutParams.MATCH_PARENT, EmoticonsKeyboardUtils.dip2px(getContext(), 44)));
        mLyKvml.addFuncView(FUNC_TYPE_EMOTION, panel);
        mLyKvml.setOnFuncChangeListener(this);
    }

    /**
     * The send button shows while there is text.
     */
    protected void initEditView() {
        mEtChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mBtnSend.setVisibility(s.length() > 0 ? VISIBLE : GONE);
            }
        });
    }

    public void setAdapter(PageSetAdapter adapter) {
        mEmoticonsFuncView.setAdapter(adapter);
        mEmoticonsToolBarView.setOnToolBarItemClickListener(set -> mEmoticonsFuncView.setCurrentItem(adapter.getPageSetStartPosition(set)));
        mEmoticonsToolBarView.setPageSets(adapter.getPageSetEntityList());
    }

    public void addFuncView(View view) {
        mLyKvml.addFuncView(FUNC_TYPE_APPPS, view);
    }

    public void addOnFuncKeyBoardListener(FuncLayout.OnFuncKeyBoardListener listener) {
        mLyKvml.addOnKeyBoardListener(listener);
    }

    public EmoticonsEditText getEtChat() {
        return mEtChat;
    }

    public Button getBtnSend() {
        return mBtnSend;
    }

    public EmoticonsToolBarView getEmoticonsToolBarView() {
        return mEmoticonsToolBarView;
    }

    public void setFuncViewHeight(int height) {
        mLyKvml.setFuncHeight(height);
    }

    /**
     * Shows the panel of that key in place of the soft keyboard, or, when it is already shown, goes
     * back to the soft keyboard.
     */
    public void toggleFuncView(int key) {
        if (mLyKvml.getCurrentFuncKey() == key) {
            mLyKvml.hideAllFuncView();
            EmoticonsKeyboardUtils.openSoftKeyboard(mEtChat);
        } else {
            EmoticonsKeyboardUtils.closeSoftKeyboard(getContext());
            mLyKvml.showFuncView(key);
        }
    }

    /**
     * True while the soft keyboard or a panel takes the bottom of the screen.
     */
    public boolean isSoftKeyboardPop() {
        return softKeyboardPop || mLyKvml.getCurrentFuncKey() != FuncLayout.DEF_KEY;
    }

    public void reset() {
        EmoticonsKeyboardUtils.closeSoftKeyboard(getContext());
        mLyKvml.hideAllFuncView();
    }

    private void watchSoftKeyboard() {
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        int screen = getRootView().getHeight();
        int keyboard = screen - visible.bottom;
        boolean pop = screen > 0 && keyboard > screen / 4;
        if (pop && !softKeyboardPop) {
            OnSoftPop(keyboard);
        } else if (!pop && softKeyboardPop) {
            OnSoftClose();
        }
    }

    /**
     * The soft keyboard took the panels' place: they close, and take its height for next time.
     */
    public void OnSoftPop(int height) {
        softKeyboardPop = true;
        mLyKvml.hideAllFuncView();
        setFuncViewHeight(height);
    }

    public void OnSoftClose() {
        softKeyboardPop = false;
    }

    @Override
    public void onFuncChange(int key) {
        checkVoice();
    }

    /**
     * Hook: update the voice/text button to the current mode.
     */
    protected void checkVoice() {
    }

    protected void showText() {
        mEtChat.setVisibility(VISIBLE);
        mBtnFace.setVisibility(VISIBLE);
        mBtnVoice.setVisibility(GONE);
    }

    protected void showVoice() {
        reset();
        mEtChat.setVisibility(GONE);
        mBtnFace.setVisibility(GONE);
        mBtnVoice.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnFace) {
            toggleFuncView(FUNC_TYPE_EMOTION);
        } else if (v == mBtnMultimedia) {
            toggleFuncView(FUNC_TYPE_APPPS);
        } else if (v == mBtnVoiceOrText) {
            if (mBtnVoice.isShown()) {
                showText();
            } else {
                showVoice();
            }
            checkVoice();
        }
    }
}
