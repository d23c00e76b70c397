// Stand-in for XhsEmoticonsKeyboard's EmoticonEntity (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry): an emoticon
// given by the text it inserts.
package sj.keyboard.data;

public class EmoticonEntity {
    private final String content;

    public EmoticonEntity(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return content;
    }
}
