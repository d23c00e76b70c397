// Stand-in for XhsEmoticonsKeyboard's EmoticonClickListener (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry).
package sj.keyboard.interfaces;

public interface EmoticonClickListener {
    /**
     * o: the clicked emoticon (null for the delete button); isDelBtn: the delete button was clicked.
     */
    void onEmoticonClick(Object o, int actionType, boolean isDelBtn);
}
