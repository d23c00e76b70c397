// Stand-in for XhsEmoticonsKeyboard's EmoticonDisplayListener (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry).
package sj.keyboard.interfaces;

import android.view.ViewGroup;

import sj.keyboard.adpater.EmoticonsAdapter;

public interface EmoticonDisplayListener<T> {
    /**
     * Binds one cell of an emoticon page; t is null on empty cells and on the delete button.
     */
    void onBindView(int position, ViewGroup parent, EmoticonsAdapter.ViewHolder viewHolder, T t, boolean isDelBtn);
}
