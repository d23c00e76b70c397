// Stand-in for XhsEmoticonsKeyboard's PageViewInstantiateListener (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry).
package sj.keyboard.interfaces;

import android.view.View;
import android.view.ViewGroup;

public interface PageViewInstantiateListener<T> {
    View instantiateItem(ViewGroup container, int position, T pageEntity);
}
