// Stand-in for XhsEmoticonsKeyboard's EmoticonsToolBarView (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry): the bar
// under the emoticon pages, one button per page set plus fixed buttons.
package sj.keyboard.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import sj.keyboard.data.EmoticonPageSetEntity;
import sj.keyboard.interfaces.EmoticonFilter;
import sj.keyboard.utils.EmoticonsKeyboardUtils;
import sj.keyboard.utils.imageloader.ImageBase;

public class EmoticonsToolBarView extends LinearLayout {

    public interface OnToolBarItemClickListener {
        void onToolBarItemClick(EmoticonPageSetEntity pageSetEntity);
    }

    private final LinearLayout setButtons;
    private OnToolBarItemClickListener itemClickListener;

    public EmoticonsToolBarView(Context context) {
        super(context);
        setButtons = new LinearLayout(context);
        addView(setButtons, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public void setOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * One button per set, showing the set's icon; a click selects the set.
     */
    public void setPageSets(List<EmoticonPageSetEntity> pageSets) {
        setButtons.removeAllViews();
        for (EmoticonPageSetEntity set : pageSets) {
            ImageView button = newButton();
            // An icon URI in any scheme other than drawable leaves the button with no image in
            // this stub, whereas the library's image loader also shows icons from file and assets
            // URIs.
            String name = ImageBase.Scheme.DRAWABLE.crop(set.getIconUri());
            button.setImageDrawable(name == null ? null : EmoticonFilter.getDrawable(getContext(), name));
            button.setOnClickListener(v -> select(set));
            setButtons.addView(button);
        }
    }

    /**
     * A button at the left (or right) end; without a listener its click selects pageSetEntity.
     */
    public void addFixedToolItemView(boolean isRight, int resId, EmoticonPageSetEntity pageSetEntity, View.OnClickListener listener) {
        ImageView button = newButton();
        button.setImageResource(resId);
        button.setOnClickListener(listener != null ? listener : v -> select(pageSetEntity));
        if (isRight) {
            addView(button);
        } else {
            addView(button, 0);
        }
    }

    private void select(EmoticonPageSetEntity pageSetEntity) {
        if (itemClickListener != null && pageSetEntity != null) {
            itemClickListener.onToolBarItemClick(pageSetEntity);
        }
    }

    private ImageView newButton() {
        ImageView button = new ImageView(getContext());
        int width = EmoticonsKeyboardUtils.dip2px(getContext(), 48);
        int pad = EmoticonsKeyboardUtils.dip2px(getContext(), 8);
        button.setPadding(pad, pad, pad, pad);
        button.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
        return button;
    }
}
