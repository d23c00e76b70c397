// Stand-in for XhsEmoticonsKeyboard's EmoticonPageEntity (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry): one page of a
// page set, line x row cells.
package sj.keyboard.data;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import sj.keyboard.interfaces.PageViewInstantiateListener;

public class EmoticonPageEntity {
    /** LAST: the page's last cell is a delete button. */
    public enum DelBtnStatus {
        /**
         * This stub has only GONE and LAST, while the library's enum also has FOLLOW, which puts
         * the delete button right after the page's last emoticon.
         */
        GONE, LAST
    }

    private final List<Object> emoticonList;
    private final int line;
    private final int row;
    private final DelBtnStatus delBtnStatus;
    private final PageViewInstantiateListener<EmoticonPageEntity> instantiateListener;
    private View rootView;

    EmoticonPageEntity(List<Object> emoticonList, int line, int row, DelBtnStatus delBtnStatus,
                       PageViewInstantiateListener<EmoticonPageEntity> instantiateListener) {
        this.emoticonList = emoticonList;
        this.line = line;
        this.row = row;
        this.delBtnStatus = delBtnStatus;
        this.instantiateListener = instantiateListener;
    }

    public View instantiateItem(ViewGroup container, int position) {
        return instantiateListener.instantiateItem(container, position, this);
    }

    public List<Object> getEmoticonList() {
        return emoticonList;
    }

    public int getLine() {
        return line;
    }

    public int getRow() {
        return row;
    }

    public DelBtnStatus getDelBtnStatus() {
        return delBtnStatus;
    }

    public View getRootView() {
        return rootView;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }
}
