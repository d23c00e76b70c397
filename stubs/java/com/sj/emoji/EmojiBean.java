// Stand-in for AndroidEmoji's EmojiBean (com.github.w446108264:AndroidEmoji, served by no registry).
package com.sj.emoji;

public class EmojiBean {
    /** Drawable resource of the emoji, 0 where none ships (the keyboard then draws the emoji's text). */
    public int icon;
    public String emoji;

    public EmojiBean(int icon, String emoji) {
        this.icon = icon;
        this.emoji = emoji;
    }

    @Override
    public String toString() {
        return emoji;
    }
}
