// Stand-in for XhsEmoticonsKeyboard's EmoticonPageSetEntity (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry): a set of
// emoticons split into pages, with the icon its tool bar button shows.
package sj.keyboard.data;

import java.util.ArrayList;
import java.util.List;

import sj.keyboard.interfaces.PageViewInstantiateListener;

/**
 * Holds a set's pages and icon. The Builder slices the emoticon list into pages of line times row
 * cells, one fewer when the delete button is LAST. For example, 3x7 with LAST gives 20 per page,
 * so 45 emoticons make pages of 20, 20 and 5.
 */
public class EmoticonPageSetEntity {
    private final List<EmoticonPageEntity> pageEntityList;
    private final String iconUri;

    private EmoticonPageSetEntity(List<EmoticonPageEntity> pageEntityList, String iconUri) {
        this.pageEntityList = pageEntityList;
        this.iconUri = iconUri;
    }

    public List<EmoticonPageEntity> getPageEntityList() {
        return pageEntityList;
    }

    public String getIconUri() {
        return iconUri;
    }

    public static class Builder {
        private int line = 3;
        private int row = 7;
        private List<?> emoticonList = new ArrayList<>();
        private PageViewInstantiateListener<EmoticonPageEntity> instantiateListener;
        private EmoticonPageEntity.DelBtnStatus delBtnStatus = EmoticonPageEntity.DelBtnStatus.GONE;
        private String iconUri;

        public Builder setLine(int line) {
            this.line = line;
            return this;
        }

        public Builder setRow(int row) {
            this.row = row;
            return this;
        }

        public Builder setEmoticonList(List<?> emoticonList) {
            this.emoticonList = emoticonList;
            return this;
        }

        public Builder setIPageViewInstantiateItem(PageViewInstantiateListener<EmoticonPageEntity> listener) {
            this.instantiateListener = listener;
            return this;
        }

        public Builder setShowDelBtn(EmoticonPageEntity.DelBtnStatus delBtnStatus) {
            this.delBtnStatus = delBtnStatus;
            return this;
        }

        public Builder setIconUri(String iconUri) {
            this.iconUri = iconUri;
            return this;
        }

        /**
         * Fills pages of line x row cells in order, one cell fewer where the delete button takes the last.
         */
        public EmoticonPageSetEntity build() {
            int perPage = line * row - (delBtnStatus == EmoticonPageEntity.DelBtnStatus.LAST ? 1 : 0);
            List<EmoticonPageEntity> pages = new ArrayList<>();
            for (int from = 0; from < emoticonList.size(); from += perPage) {
                List<Object> page = new ArrayList<>(emoticonList.subList(from, Math.min(from + perPage, emoticonList.size())));
                pages.add(new EmoticonPageEntity(page, line, row, delBtnStatus, instantiateListener));
            }
            return new EmoticonPageSetEntity(pages, iconUri);
        }
    }
}
