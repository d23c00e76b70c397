// Stand-in for XhsEmoticonsKeyboard's EmoticonFilter (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry): runs on
// every text change of an EmoticonsEditText.
package sj.keyboard.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

public abstract class EmoticonFilter {

    public abstract void filter(EditText editText, CharSequence text, int start, int lengthBefore, int lengthAfter);

    /**
     * The app's mipmap or drawable resource of that name, or null.
     */
    public static Drawable getDrawable(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        }
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }
}
