/*
 * Shows a grid of attachment actions in the chat screen. The constructor inflates the layout into
 * this view, fills items with an album entry and a camera entry, and attaches an adapter to the
 * grid. Tapping a cell sends that entry's code as an empty message to ChatActivity's message
 * handler, so the host context must be a ChatActivity.
 */
package com.altavel.dating.bbw.wink.presentation.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.ChatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The function view in chat activity to support sending the item of specific media as a message
 */
public class ChatFuncView extends RelativeLayout {
    /**
     * One grid cell: its label, its icon resource and the Handler message code sent when it is
     * tapped.
     */
    private class FuncItem {
        String title;
        int iconRes;
        int msgWhat;

        public FuncItem(String title, int iconId, int msgWhat) {
            this.title = title;
            this.iconRes = iconId;
            this.msgWhat = msgWhat;
        }
    }

    /**
     * the adapter to load the function items from the specific data source
     */
    private class FuncAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the outer view's items list, so the grid shows exactly what setupItems added.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since items is only filled once during construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call, so nothing from an earlier cell carries over.
            View childView = LayoutInflater.from(getContext()).inflate(R.layout.l_chat_func_item, null);

            FuncItem item = (FuncItem) getItem(position);
            ImageView iconView = childView.findViewById(R.id.chat_func_item_icon);
            iconView.setImageResource(item.iconRes);

            TextView titleView = childView.findViewById(R.id.chat_func_item_text);
            titleView.setText(item.title);

            // Each tap sends an empty Handler message whose what is the item's code: 2 for album
            // and 1 for camera.
            childView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChatActivity)getContext()).getMessageHandler().sendEmptyMessage(item.msgWhat);
                }
            });

            return childView;
        }

    }
    
    /**
     * Filled once by setupItems and read by FuncAdapter.
     */
    private List<FuncItem> items = new ArrayList<>();
    
    public ChatFuncView(Context context) {
        // Delegates so that every construction path inflates the layout and sets up the items.
        this(context, null);
    }
    
    public ChatFuncView(Context context, AttributeSet attrs) {
        super(context, attrs);           

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this as the root and attaches the result, so the grid lookup in setupItems
        // finds its view right away.
        inflater.inflate(R.layout.l_chat_func_view, this);

        setupItems();
    }

    private void setupItems() {
        // The order here is the cell order: album first with code 2, then camera with code 1.
        items.add(new FuncItem(getResources().getString(R.string.album), 2131231096, 2));
        items.add(new FuncItem(getResources().getString(R.string.camera), 2131231112, 1));

        GridView funcGv = findViewById(R.id.chat_func_grid);
        FuncAdapter adapter = new FuncAdapter();
        funcGv.setAdapter(adapter);
    }
    
    
}
