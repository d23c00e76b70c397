// Stand-in for XhsEmoticonsKeyboard's PageSetAdapter (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry): the pages of all
// its page sets, one after another.
package sj.keyboard.adpater;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import sj.keyboard.data.EmoticonPageEntity;
import sj.keyboard.data.EmoticonPageSetEntity;

/**
 * Joins the pages of every added set in order: with set A of 3 pages and set B of 2, positions run
 * 0-4 and B starts at 3. A page's view is added to the container only when it has no parent yet.
 */
public class PageSetAdapter extends PagerAdapter {
    private final List<EmoticonPageSetEntity> pageSetEntityList = new ArrayList<>();

    public void add(EmoticonPageSetEntity pageSetEntity) {
        pageSetEntityList.add(pageSetEntity);
        notifyDataSetChanged();
    }

    public List<EmoticonPageSetEntity> getPageSetEntityList() {
        return pageSetEntityList;
    }

    /**
     * The position of the set's first page.
     */
    public int getPageSetStartPosition(EmoticonPageSetEntity pageSetEntity) {
        int position = 0;
        for (EmoticonPageSetEntity set : pageSetEntityList) {
            if (set == pageSetEntity) {
                break;
            }
            position += set.getPageEntityList().size();
        }
        return position;
    }

    private EmoticonPageEntity getPageEntity(int position) {
        for (EmoticonPageSetEntity set : pageSetEntityList) {
            if (position < set.getPageEntityList().size()) {
                return set.getPageEntityList().get(position);
            }
            position -= set.getPageEntityList().size();
        }
        throw new IndexOutOfBoundsException("No page " + position);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (EmoticonPageSetEntity set : pageSetEntityList) {
            count += set.getPageEntityList().size();
        }
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getPageEntity(position).instantiateItem(container, position);
        if (view.getParent() == null) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
