// Stand-in for XhsEmoticonsKeyboard's EmoticonsAdapter (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry): the cells of
// one emoticon page; an EmoticonDisplayListener binds them, and a cell left without an image shows its emoticon's
// text.
package sj.keyboard.adpater;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import sj.keyboard.data.EmoticonPageEntity;
import sj.keyboard.interfaces.EmoticonClickListener;
import sj.keyboard.interfaces.EmoticonDisplayListener;
import sj.keyboard.utils.EmoticonsKeyboardUtils;

public class EmoticonsAdapter extends BaseAdapter {
    public static class ViewHolder {
        public View rootView;
        public LinearLayout ly_root;
        public ImageView iv_emoticon;
    }

    private final Context context;
    private final EmoticonPageEntity pageEntity;
    private EmoticonDisplayListener<Object> displayListener;

    /**
     * Clicks are wired by the display listener, which binds each cell.
     */
    public EmoticonsAdapter(Context context, EmoticonPageEntity pageEntity, EmoticonClickListener clickListener) {
        // This stub drops the click listener argument, while the library's adapter keeps it in a
        // field; here a cell reacts to clicks only if the display listener sets a click listener
        // on it.
        this.context = context;
        this.pageEntity = pageEntity;
    }

    public void setOnDisPlayListener(EmoticonDisplayListener<Object> displayListener) {
        this.displayListener = displayListener;
    }

    @Override
    public int getCount() {
        return pageEntity.getDelBtnStatus() == EmoticonPageEntity.DelBtnStatus.LAST
                ? pageEntity.getLine() * pageEntity.getRow() : pageEntity.getEmoticonList().size();
    }

    @Override
    public Object getItem(int position) {
        return position < pageEntity.getEmoticonList().size() ? pageEntity.getEmoticonList().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private boolean isDelBtn(int position) {
        return pageEntity.getDelBtnStatus() == EmoticonPageEntity.DelBtnStatus.LAST && position == getCount() - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            holder.ly_root = new LinearLayout(context);
            holder.ly_root.setGravity(Gravity.CENTER);
            holder.ly_root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    EmoticonsKeyboardUtils.dip2px(context, 48)));
            holder.iv_emoticon = new ImageView(context);
            int size = EmoticonsKeyboardUtils.dip2px(context, 32);
            holder.ly_root.addView(holder.iv_emoticon, new LinearLayout.LayoutParams(size, size));
            holder.rootView = holder.ly_root;
            holder.rootView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Object item = getItem(position);
        boolean delBtn = isDelBtn(position);
        holder.iv_emoticon.setImageDrawable(null);
        holder.rootView.setOnClickListener(null);
        if (displayListener != null) {
            displayListener.onBindView(position, parent, holder, item, delBtn);
        }
        if (item != null && !delBtn && holder.iv_emoticon.getDrawable() == null) {
            // Drawing the emoticon's text when the display listener sets no image is added by this
            // stub; the library's adapter leaves each cell's image to the display listener.
            holder.iv_emoticon.setImageDrawable(new TextDrawable(item.toString()));
        }
        return holder.rootView;
    }

    private static final class TextDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String text;

        TextDrawable(String text) {
            this.text = text;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            paint.setTextSize(getBounds().height() * 0.8f);
            canvas.drawText(text, getBounds().exactCenterX(), getBounds().exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
