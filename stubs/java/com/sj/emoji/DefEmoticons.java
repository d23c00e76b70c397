// Stand-in for AndroidEmoji's DefEmoticons (com.github.w446108264:AndroidEmoji, served by no registry): the default
// emoji set, the Unicode emoticons U+1F600..U+1F64F. No images ship with it, so every icon is 0.
package com.sj.emoji;

public final class DefEmoticons {
    private DefEmoticons() {
    }

    public static EmojiBean[] getDefEmojiArray() {
        EmojiBean[] emojis = new EmojiBean[0x1F650 - 0x1F600];
        for (int i = 0; i < emojis.length; i++) {
            emojis[i] = new EmojiBean(0, new String(Character.toChars(0x1F600 + i)));
        }
        return emojis;
    }
}
