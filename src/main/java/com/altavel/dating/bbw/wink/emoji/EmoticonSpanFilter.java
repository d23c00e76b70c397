/*
 * Draws emoji in an EditText as image spans after its text changes. filter gets the new text and
 * the offset where the change begins. It removes any EmojiSpan from that offset onward, then runs
 * the library's emoji matcher over the rest of the text. Each match whose drawable resource
 * resolves gets a span. The font height is measured on the first call and cached for sizing later
 * spans.
 */
package com.altavel.dating.bbw.wink.emoji;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.EditText;

import com.sj.emoji.EmojiDisplay;
import com.sj.emoji.EmojiSpan;

import java.util.regex.Matcher;

import sj.keyboard.interfaces.EmoticonFilter;
import sj.keyboard.utils.EmoticonsKeyboardUtils;

public class EmoticonSpanFilter extends EmoticonFilter {

    /**
     * -1 means the font height has not been measured yet.
     */
    private int fontHeight = -1;

    private void clearSpans(Spannable text, int start, int count) {
        // The range is empty when start equals the text length, for example when the change was a
        // deletion at the end.
        if (start == count) return;

        EmojiSpan[] spans = text.getSpans(start, count, EmojiSpan.class);
        for (int i = 0; i < spans.length; i++) {
            text.removeSpan(spans[i]);
        }
    }

    @Override
    public void filter(EditText mEditText, CharSequence text, int start, int lengthBefore, int lengthAfter) {
        if (fontHeight == -1)
            fontHeight = EmoticonsKeyboardUtils.getFontHeight(mEditText);

        //先清空上次可能加载的图片
        clearSpans(mEditText.getText(), start, text.toString().length());

        String emojiStr = text.toString().substring(start, text.toString().length());
        Matcher m = EmojiDisplay.getMatcher(emojiStr);

        if(m != null) {
            while (m.find()) {
                int code = Character.codePointAt(m.group(), 0);
                // The resource name comes from the first code point of the match in lowercase hex:
                // a match that starts with U+1F600 gives "emoji_0x1f600".
                String v = Integer.toHexString(code);

                String emojiFilePath = "emoji_0x" + v;
                Drawable drawable = getDrawable(mEditText.getContext(), emojiFilePath);
                if (drawable != null) {
                    int fontH, fontW;
                    // If measuring gave -1, the drawable's own size is used; otherwise each emoji
                    // is a square one line of text high.
                    if (fontHeight == -1) {
                        fontH = drawable.getIntrinsicHeight();
                        fontW = drawable.getIntrinsicWidth();
                    } else {
                        fontH = fontW = fontHeight;
                    }
                    drawable.setBounds(0, 0, fontH, fontW);
                    EmojiSpan span = new EmojiSpan(drawable);
                    // Matcher offsets are relative to the substring, so start is added back to
                    // place the span in the full text.
                    mEditText.getText().setSpan(span, m.start() + start, m.end() + start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }
}
