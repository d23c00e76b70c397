// Stand-in for AndroidEmoji's EmojiDisplay (com.github.w446108264:AndroidEmoji, served by no registry): finds emoji in
// text and shows those with an image resource named "emoji_0x<code point in hex>" as that image.
package com.sj.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;

import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each matched emoji code point that has a mipmap, else drawable, resource named from its hex
 * value gets an image span fontSize pixels square.
 */
public final class EmojiDisplay {
    private static final Pattern EMOJI = Pattern.compile("[\\x{1F300}-\\x{1FAFF}\\x{2600}-\\x{27BF}]");

    private EmojiDisplay() {
    }

    public static Matcher getMatcher(CharSequence text) {
        return EMOJI.matcher(text);
    }

    public static Spannable filterFromResource(Context context, Spannable text, int fontSize) {
        Matcher m = getMatcher(text);
        while (m.find()) {
            String name = "emoji_0x" + Integer.toHexString(Character.codePointAt(m.group(), 0));
            int id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
            if (id == 0) {
                id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            }
            if (id != 0) {
                Drawable d = ContextCompat.getDrawable(context, id);
                d.setBounds(0, 0, fontSize, fontSize);
                text.setSpan(new EmojiSpan(d), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }
}
