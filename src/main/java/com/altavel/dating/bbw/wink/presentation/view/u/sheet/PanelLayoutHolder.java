/*
 * Supplies the body of a panel sheet from a layout resource. createView inflates the frame
 * (d_view_left for LEFT gravity, else d_view), colors and wires view_container, adds the content
 * to it and keeps the header and footer containers. Settings are read at different times: the
 * background color when createView runs and the key listener only when a key arrives, while the
 * containers must exist before header or footer views are added.
 */
package com.altavel.dating.bbw.wink.presentation.view.u.sheet;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;

import com.altavel.dating.bbw.wink.R;

import java.util.Objects;

public class PanelLayoutHolder implements PanelContent {

    private int layoutResId = -1;
    private View contentView;
    private OnKeyListener keyListener;
    private ViewGroup headerContainer;
    private ViewGroup footerContainer;
    private int backgroundColor;

    public PanelLayoutHolder(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * A real layout id inflates a fresh content view on each call, with panelSheet giving only
     * layout params. With -1 the held view is reused and first detached from its old parent, since
     * addView rejects a view that already has one.
     */
    private void inflateContent(LayoutInflater inflater, ViewGroup panelSheet, ViewGroup container) {
        if (layoutResId != -1) {
            contentView = inflater.inflate(layoutResId, panelSheet, false);
        } else {
            ViewGroup previousLayout = (ViewGroup) contentView.getParent();
            if (previousLayout != null) {
                previousLayout.removeView(contentView);
            }
        }
        container.addView(contentView);
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    public View getView() {
        return contentView;
    }

    @Override
    public void addHeaderView(View view) {
        if (view == null) {
            return;
        }
        // Views passed here land in the header container, and addFooterView puts views in the
        // footer container; both need createView to have run first.
        headerContainer.addView(view);
    }

    @Override
    public void setKeyListener(OnKeyListener listener) {
        keyListener = listener;
    }

    @Override
    public void addFooterView(View view) {
        if (view == null) {
            return;
        }
        footerContainer.addView(view);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, BaseDialog.DialogGravity gravity) {
        View sheet = inflater.inflate(gravity == BaseDialog.DialogGravity.LEFT? R.layout.d_view_left : R.layout.d_view, container, false);
        ViewGroup viewContainer = (ViewGroup) sheet.findViewById(R.id.view_container);
        // backgroundColor is used as a color resource id, so setBackgroundColor must be given one
        // before this runs.
        viewContainer.setBackgroundColor(container.getResources().getColor(backgroundColor));
        viewContainer.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A key event that arrives with no listener set throws NullPointerException with
                // this message.
                Objects.requireNonNull(keyListener, "keyListener should not be null");
                return keyListener.onKey(v, keyCode, event);
            }
        });
        inflateContent(inflater, container, viewContainer);
        headerContainer = (ViewGroup) sheet.findViewById(R.id.header_container);
        footerContainer = (ViewGroup) sheet.findViewById(R.id.footer_container);
        return sheet;
    }
}
