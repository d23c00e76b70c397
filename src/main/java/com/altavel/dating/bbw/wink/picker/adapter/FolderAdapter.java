/*
 * Lists image folders in a RecyclerView. Each row shows the folder name, the count of its images,
 * the first image as a cover, and a mark on the selected folder. The cover is loaded through the
 * image loader of the shared PictureSelector. Clicks are passed to OnFolderClickListener as
 * positions; the adapter does not change the selection itself, so the caller updates it through
 * setSelectedPosition.
 */
package com.altavel.dating.bbw.wink.picker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.picker.PictureSelector;
import com.altavel.dating.bbw.wink.gallery.model.ImageFolder;
import com.altavel.dating.bbw.wink.gallery.model.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片文件夹列表
 */
public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ImageFolder> folders;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Starts at 0, so the first folder is marked until setSelectedPosition is called.
     */
    private int selectedPosition;
    private PictureSelector selector;
    private OnFolderClickListener listener;

    public FolderAdapter(Context context, List<ImageFolder> folders) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.folders = folders == null ? new ArrayList<>() : folders;
        this.selector = PictureSelector.getInstance();
    }

    public ImageFolder getItem(int position) {
        return folders.get(position);
    }

    public void setOnItemClickListener(OnFolderClickListener listener) {
        this.listener = listener;
    }

    public void setFolders(List<ImageFolder> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row, since both the old and the new selected rows need redrawing.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        FolderViewHolder viewHolder = (FolderViewHolder) holder;
        ImageFolder folder = getItem(holder.getAdapterPosition());

        final ArrayList<ImageItem> images = folder.images;

        viewHolder.nameText.setText(folder.name);
        // Unselected rows get a transparent color resource in place of the check icon, which
        // clears an icon left on a recycled row.
        viewHolder.selectIcon.setImageResource(selectedPosition == holder.getAdapterPosition()
               ? R.mipmap.pic_choose
                : R.color.trans);

        // An empty or missing image list shows the zero-images text and clears the cover, which
        // also removes a cover left on a recycled row.
        if (images == null || images.isEmpty() || selector == null) {
            viewHolder.sizeText.setText(R.string.zero_image);
            viewHolder.image.setImageBitmap(null);
        } else {
            // The count is passed as a string into the how_image_count format resource; for
            // example, 12 images fills that template with "12".
            String numOfPhoto = context.getString(R.string.how_image_count, String.valueOf(images.size()));
            viewHolder.sizeText.setText(numOfPhoto);
            selector.getImageLoader().loadImage(((FolderViewHolder) holder).image, images.get(0).path);
        }

        // The click listener is attached only when one is already set at bind time. The position
        // is read when the click happens, so it reflects any moves since binding.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFolderClick(holder.getAdapterPosition());
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new FolderViewHolder(inflater.inflate(R.layout.item_folder_list, viewGroup, false));
    }

    private static class FolderViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView selectIcon;
        TextView nameText;
        TextView sizeText;

        FolderViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_image);
            selectIcon = itemView.findViewById(R.id.iv_select);
            nameText = itemView.findViewById(R.id.tv_folder_name);
            sizeText = itemView.findViewById(R.id.tv_folder_size);
        }
    }

    public interface OnFolderClickListener {
        void onFolderClick(int index);
    }
}
