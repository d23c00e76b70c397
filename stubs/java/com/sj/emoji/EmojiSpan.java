// Stand-in for AndroidEmoji's EmojiSpan (com.github.w446108264:AndroidEmoji, served by no registry): an emoji's image
// in text.
package com.sj.emoji;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class EmojiSpan extends ImageSpan {
    public EmojiSpan(Drawable drawable) {
        super(drawable, ALIGN_BOTTOM);
    }
}
