/*
 * Builds the emoji keyboard's page set and links its taps to an EditText, and renders emoji inside
 * a TextView. addEmojiPageSet puts the default emoji array into a page set of 4 lines by 8. Its
 * pages are built on demand by an instantiator, which creates an EmoticonsAdapter by reflection
 * and attaches a display listener. That listener draws each cell and forwards taps, tagged with
 * emojiType, to the supplied EmoticonClickListener. The listener made by
 * createEmoticonClickListener inserts the tapped emoji's text at the cursor, or sends a delete key
 * press for the delete cell.
 */
package com.altavel.dating.bbw.wink.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.sj.emoji.DefEmoticons;
import com.sj.emoji.EmojiBean;
import com.sj.emoji.EmojiDisplay;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;

import sj.keyboard.adpater.EmoticonsAdapter;
import sj.keyboard.adpater.PageSetAdapter;
import sj.keyboard.data.EmoticonEntity;
import sj.keyboard.data.EmoticonPageEntity;
import sj.keyboard.data.EmoticonPageSetEntity;
import sj.keyboard.interfaces.EmoticonClickListener;
import sj.keyboard.interfaces.EmoticonDisplayListener;
import sj.keyboard.interfaces.PageViewInstantiateListener;
import sj.keyboard.utils.EmoticonsKeyboardUtils;
import sj.keyboard.utils.imageloader.ImageBase;
import sj.keyboard.widget.EmoticonPageView;

public class EmoticonUtils {
    /**
     * When non-null, getPageSetAdapter returns this instead of building a new adapter.
     */
    public static PageSetAdapter pageSetAdapter;
    /**
     * Tag sent with each emoji tap; the EditText click listener inserts text only when the
     * received action type equals this value.
     */
    public static int emojiType = 1;

    public static void addEmojiPageSet(PageSetAdapter pageSetAdapter, final Context context, final EmoticonClickListener clickListener) {
        ArrayList<EmojiBean> emojiArray = new ArrayList<>();
        // The default emoji array is copied into a list because the builder takes a list.
        Collections.addAll(emojiArray, DefEmoticons.getDefEmojiArray());
        pageSetAdapter.add(new EmoticonPageSetEntity.Builder()
                .setLine(4)
                .setRow(8)
                .setEmoticonList(emojiArray)
                .setIPageViewInstantiateItem(createPageViewInstantiateListener(new EmoticonDisplayListener<Object>() {
                    @Override
                    public void onBindView(int i, ViewGroup viewGroup, EmoticonsAdapter.ViewHolder viewHolder, Object emoji, final boolean b) {
                        final EmojiBean emoticon = (EmojiBean) emoji;
                        // b marks the delete cell, which has no emoji; a regular cell with a null
                        // emoji is left unbound.
                        if (emoticon == null && !b) {
                            return;
                        }
                        viewHolder.ly_root.setBackgroundResource(R.drawable.bg_emoticon);
                        if (b) {
                            viewHolder.iv_emoticon.setImageResource(R.mipmap.icon_del);
                        } else {
                            viewHolder.iv_emoticon.setImageResource(emoticon.icon);
                        }

                        // The listener captures this bind's emoticon and b, so rebinding a
                        // recycled holder replaces it with the current cell's values.
                        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (clickListener != null)
                                    clickListener.onEmoticonClick(emoticon, emojiType, b);
                            }
                        });
                    }
                }))
                .setShowDelBtn(EmoticonPageEntity.DelBtnStatus.LAST)
                .setIconUri(ImageBase.Scheme.DRAWABLE.toUri("icon_emoji"))
                .build());
    }

    public static void deleteLastChar(EditText mEditText) {
        // Sends a DEL key-down through the EditText's own key handling instead of editing the text
        // directly, so deletion behaves like a backspace press.
        mEditText.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    public static PageSetAdapter getPageSetAdapter(Context context, EmoticonClickListener onEmoticonClickListener) {
        if (pageSetAdapter != null) {
            return pageSetAdapter;
        }

        // This local shadows the static field, so when the field is null each call builds and
        // fills a new adapter.
        PageSetAdapter pageSetAdapter = new PageSetAdapter();
        EmoticonUtils.addEmojiPageSet(pageSetAdapter, context, onEmoticonClickListener);
        return pageSetAdapter;
    }

    public static EmoticonClickListener createEmoticonClickListener(final EditText editText) {
        return new EmoticonClickListener() {
            @Override
            public void onEmoticonClick(Object o, int actionType, boolean isDelBtn) {
                if (isDelBtn) {
                    deleteLastChar(editText);
                    return;
                }
                // Only the delete cell may arrive without an emoji; any other null tap is ignored.
                if (o == null) {
                    return;
                }
                // Taps tagged with any other action type are ignored.
                if (actionType == emojiType) {
                    String content = null;
                    if (o instanceof EmojiBean) {
                        content = ((EmojiBean) o).emoji;
                    } else if (o instanceof EmoticonEntity) {
                        content = ((EmoticonEntity) o).getContent();
                    }

                    if (AppHelper.isEmptyValue(content)) {
                        return;
                    }

                    // insert the emoticon text at the cursor
                    int curIndex = editText.getSelectionStart();
                    // The inserted text passes through the EditText's own text-change handling,
                    // where an emoji filter can turn it into an image span.
                    editText.getText().insert(curIndex, content);
                }

            }
        };
    }

    public static PageViewInstantiateListener<EmoticonPageEntity> createPageViewInstantiateListener(EmoticonDisplayListener<Object> emoticonDisplayListener) {
        // The adapter gets no click listener of its own; taps are wired in the display listener's
        // onBindView instead.
        return createPageViewInstantiator(EmoticonsAdapter.class, null, emoticonDisplayListener);
    }

    public static PageViewInstantiateListener<EmoticonPageEntity> createPageViewInstantiator(
            final Class adapterClass,
            final EmoticonClickListener onEmoticonClickListener,
            final EmoticonDisplayListener<Object> onDisPlayListener) {
        return new PageViewInstantiateListener<EmoticonPageEntity>() {
            @Override
            public View instantiateItem(ViewGroup viewGroup, int position, EmoticonPageEntity pageEntity) {
                // Each page's view is cached on its page entity, so the grid and adapter are built
                // once and later calls return the same view.
                if (pageEntity.getRootView() == null) {
                    EmoticonPageView pageView = new EmoticonPageView(viewGroup.getContext());
                    pageView.setNumColumns(pageEntity.getRow());
                    pageEntity.setRootView(pageView);
                    try {
                        // The adapter is created from adapterClass's first public constructor,
                        // with context, page entity and click listener as arguments. On any
                        // failure the stack trace is printed and the page view is returned with no
                        // adapter.
                        EmoticonsAdapter adapter = (EmoticonsAdapter) newInstance(adapterClass,
                                viewGroup.getContext(), pageEntity, onEmoticonClickListener);
                        if (onDisPlayListener != null){
                            adapter.setOnDisPlayListener(onDisPlayListener);
                        }
                        pageView.getEmoticonsGridView().setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return pageEntity.getRootView();
            }
        };
    }

    public static Object newInstanceByIndex(Class cls, int i, Object... objArr) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // Throws ArrayIndexOutOfBoundsException if the class has i or fewer public constructors;
        // reflection failures go to the caller.
        return cls.getConstructors()[i].newInstance(objArr);
    }

    public static Object newInstance(Class cls, Object... objArr) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        return newInstanceByIndex(cls, 0, objArr);
    }

    public static void setEmojiText(TextView textView, String text) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        // The library replaces emoji characters with drawables sized to the TextView's measured
        // font height before the text is set.
        textView.setText(EmojiDisplay.filterFromResource(textView.getContext(), stringBuilder, EmoticonsKeyboardUtils.getFontHeight(textView)));
    }
}
