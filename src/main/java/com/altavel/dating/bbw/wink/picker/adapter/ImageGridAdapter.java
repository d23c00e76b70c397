/*
 * Binds a grid of image thumbnails with an optional leading camera cell, shown when the shared
 * PictureSelector has the camera enabled at construction time. Adapter positions and image-list
 * positions differ by one whenever the camera cell is shown, and toDataPosition converts between
 * them. Selection state comes from the SelectionManager, which the adapter only reads; checkbox
 * clicks are handed to OnSelectListener. Thumbnails are loaded square, at a column width computed
 * once from the screen width.
 */
package com.altavel.dating.bbw.wink.picker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.PictureSelect.weight.SuperCheckBox;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.picker.PictureSelector;
import com.altavel.dating.bbw.wink.gallery.model.ImageItem;
import com.altavel.dating.bbw.wink.gallery.util.SelectionManager;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private PictureSelector selector;
    private SelectionManager selection;
    private List<ImageItem> images;
    /**
     * Captured once in the constructor; a later enableCamera() on the selector does not change
     * this adapter's layout.
     */
    private boolean showCamera;
    private RecyclerView recyclerView;
    private Context context;
    /**
     * Cached column width in pixels; 0 means not yet computed.
     */
    private int itemWidth;

    private OnSelectListener selectListener;
    private OnImageClickListener imageClickListener;
    private OnCameraClickListener cameraListener;

    public ImageGridAdapter(List<ImageItem> images, RecyclerView recyclerView, SelectionManager selection) {
        this.images = images;
        this.selection = selection;
        this.recyclerView = recyclerView;
        this.context = recyclerView.getContext();
        this.selector = PictureSelector.getInstance();
        this.showCamera = selector.isCameraEnabled();
    }

    private void bindCamera(RecyclerView.ViewHolder holder) {
        if (cameraListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cameraListener.onCameraClick();
                }
            });
        }
    }

    private void bindImage(final RecyclerView.ViewHolder holder) {

        final ImageViewHolder viewHolder = (ImageViewHolder) holder;

        if (selectListener != null) {
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The mode value acts as the selection limit here. When the selected count has
                    // already reached it and the box reads checked, the check is undone and a
                    // toast names the limit. For example, with mode 3 and three images selected,
                    // checking a fourth is reverted, while unchecking one still reaches the
                    // listener.
                    if (selection.getSelectedCount() >= selector.getMode() && viewHolder.checkBox.isChecked()) {
                        viewHolder.checkBox.setChecked(false);
                        String howCount = String.format(context.getString(R.string.max_select_image)
                                , String.valueOf(selector.getMode()));
                        Toast.makeText(context,howCount,Toast.LENGTH_LONG).show();
                    } else {
                        // The listener receives the layout position, which still counts the camera
                        // cell; unlike image clicks, it is not converted with toDataPosition.
                        selectListener.onSelect(viewHolder.checkBox, holder.getLayoutPosition());
                    }
                }
            });
        }

        if (imageClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Image clicks report the index in the image list; for example, layout
                    // position 5 with the camera cell shown becomes index 4.
                    imageClickListener
                            .onImageClick(toDataPosition(holder.getLayoutPosition()));
                }
            });
        }

        ImageItem image = getImage(holder.getLayoutPosition());
        // The checkbox and the mask are both set on every bind, so a recycled cell never keeps the
        // previous image's selection state.
        viewHolder.checkBox.setChecked(selection.isSelected(image));
        // Single mode, mode 1, hides the checkbox entirely, leaving only the item click.
        viewHolder.checkBox.setVisibility(selector.getMode() == 1 ? View.GONE : View.VISIBLE);
        viewHolder.mask.setVisibility(selection.isSelected(image) ? View.VISIBLE : View.GONE);

        if (!AppHelper.isEmptyValue(selector) && !AppHelper.isEmptyValue(selector.getImageLoader())) {
            // Width and height are both the column width, so thumbnails are requested as squares.
            selector.getImageLoader().loadImageWithSize(viewHolder.image, image.path
                    , getColumnWidth(context)
                    , getColumnWidth(context)
                    , R.drawable.ic_default_image
            );
        }
    }

    private int getColumnWidth(Context context) {
        // Computed on first use only. For example, a 1080-pixel-wide screen with 3 spans and 6
        // pixels of spacing gives (1080 - 6 × 2) / 3 = 356 pixels. If the RecyclerView has no
        // layout manager yet, the value stays 0 and is computed again on the next call.
        if (itemWidth == 0) {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm != null) {
                // The layout manager must be a GridLayoutManager; any other type fails this cast.
                int spanCount = ((GridLayoutManager) lm).getSpanCount();
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                int columnSpace = context.getResources().getDimensionPixelSize(R.dimen.image_grid_spacing);
                itemWidth = (screenWidth - columnSpace * (spanCount - 1)) / spanCount;
            }
        }
        return itemWidth;
    }

    private int toDataPosition(int position) {
        return showCamera ? position - 1 : position;
    }

    @Override
    public int getItemCount() {
        // With no image list the count is 0, so the camera cell is not shown either.
        return images == null ? 0 : images.size() + (showCamera ? 1 : 0);
    }

    // 31: camera item, 47: image item
    @Override
    public int getItemViewType(int position) {
        return showCamera && position == 0 ? 31 : 47;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    public List<ImageItem> getImageList() {
        return images;
    }

    public ImageItem getImage(int position) {
        // Takes an adapter position, not an index into the image list.
        return images.get(toDataPosition(position));
    }

    public void setImages(List<ImageItem> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof CameraViewHolder) {
            bindCamera(holder);
        } else if (holder instanceof ImageViewHolder) {
            bindImage(holder);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case 31:
                return new CameraViewHolder(LayoutInflater.from(context).inflate(R.layout.item_camera_list
                        , viewGroup, false));
            case 47:
                return new ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_images_list
                        ,viewGroup, false));
        }
        return null;
    }

    public void setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setImageClickListener(OnImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    public void setCameraListener(OnCameraClickListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    private static class ImageViewHolder extends RecyclerView.ViewHolder {

        SuperCheckBox checkBox;
        ImageView image;
        View mask;

        ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            image = itemView.findViewById(R.id.image);
            mask = itemView.findViewById(R.id.mask);
        }
    }

    public interface OnCameraClickListener {
        void onCameraClick();
    }

    public interface OnImageClickListener {
        void onImageClick(int index);
    }

    public interface OnSelectListener {
        void onSelect(SuperCheckBox checkBox, int position);
    }

    private  static class CameraViewHolder extends RecyclerView.ViewHolder {

        public CameraViewHolder(View itemView) {
            super(itemView);
        }
    }
}
