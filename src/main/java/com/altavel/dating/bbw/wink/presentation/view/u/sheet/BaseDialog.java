/*
 * Builds a sheet inside the activity's window by adding a full-size FrameLayout layer to its
 * content view rather than opening a new window. The constructor reads every setting from a
 * BaseDialogBuilder once. It finds the Activity behind the context, lets the PanelContent create
 * its view inside the layer, places that view by gravity and margins, and wires the back key,
 * outside taps and option clicks. show and dismiss add and remove the layer, and whether it is
 * attached is the only showing state.
 */
package com.altavel.dating.bbw.wink.presentation.view.u.sheet;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.annotation.AnimRes;
import androidx.annotation.ColorRes;

import com.altavel.dating.bbw.wink.R;

/**
 * A sheet laid over the activity's content: the PanelContent's view placed by gravity and margins
 * on a dimmed layer. Views of the content that have an id report their clicks to the builder's
 * click listener. Back and a tap outside close it when it is cancelable.
 */
public class BaseDialog {

    public enum DialogGravity {
        TOP, CENTER, BOTTOM, LEFT
    }

    private final PanelContent holder;
    private final ViewGroup decorView;
    private final FrameLayout rootView;
    private final View sheetView;
    private final Animation inAnimation;
    private final Animation outAnimation;
    private final DialogDismissListener dismissListener;

    public BaseDialog(BaseDialogBuilder builder) {
        Context context = builder.context;
        holder = builder.holder;
        dismissListener = builder.dismissListener;
        Context host = context;
        // The context must lead to an Activity: the loop unwraps ContextWrapper layers, and if it
        // stops on anything that is not an Activity, the cast below fails.
        while (!(host instanceof Activity) && host instanceof ContextWrapper) {
            host = ((ContextWrapper) host).getBaseContext();
        }
        decorView = ((Activity) host).getWindow().getDecorView().findViewById(android.R.id.content);

        rootView = new FrameLayout(context);
        if (builder.dimEnabled) {
            // Half-transparent black (alpha 0x80) behind the sheet; with dim off the layer is
            // transparent but still catches taps outside the sheet.
            rootView.setBackgroundColor(0x80000000);
        }
        final boolean cancelable = builder.cancelable;
        // An unset outside-tap option follows cancelable, so setCancelable(false) alone also stops
        // outside taps from closing the sheet.
        final boolean cancelOnTouchOutside = builder.canceledOnTouchOutside == null ? cancelable : builder.canceledOnTouchOutside;
        rootView.setOnClickListener(v -> {
            if (cancelOnTouchOutside) {
                dismiss();
            }
        });

        holder.setBackgroundColor(builder.backgroundColor);
        // Consumes every back-key event, down and up, so back goes no further while this listener
        // gets it; the sheet closes on key-up only, and only when cancelable.
        holder.setKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && cancelable) {
                dismiss();
            }
            return true;
        });
        sheetView = holder.createView(LayoutInflater.from(context), rootView, builder.gravity);
        // Without this, a tap on an empty part of the sheet would fall through to the layer and
        // could close it.
        sheetView.setClickable(true);
        // LEFT gives a WRAP_CONTENT by MATCH_PARENT side panel at the start edge; BOTTOM, the
        // default, gives a MATCH_PARENT by WRAP_CONTENT sheet at the bottom, and TOP and CENTER
        // work the same way.
        FrameLayout.LayoutParams params = builder.gravity == DialogGravity.LEFT
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                builder.gravity == DialogGravity.TOP ? Gravity.TOP : builder.gravity == DialogGravity.CENTER ? Gravity.CENTER : Gravity.BOTTOM);
        // Left, top, right, bottom in pixels, as stored by setMargin; all 0 unless set.
        params.setMargins(builder.margins[0], builder.margins[1], builder.margins[2], builder.margins[3]);
        rootView.addView(sheetView, params);

        if (builder.clickListener != null) {
            assignClickListener(holder.getView(), builder.clickListener);
        }
        // A resource id of 0 means no animation, so show and dismiss skip that step.
        inAnimation = builder.inAnimation == 0 ? null : AnimationUtils.loadAnimation(context, builder.inAnimation);
        outAnimation = builder.outAnimation == 0 ? null : AnimationUtils.loadAnimation(context, builder.outAnimation);
    }

    /**
     * Depth-first: each view with an id gets the listener, which replaces any click listener set
     * on it earlier. AdapterViews and their children are skipped, because setOnClickListener on an
     * AdapterView throws.
     */
    private void assignClickListener(View view, DeleteOptionsCallback listener) {
        if (view.getId() != View.NO_ID && !(view instanceof AdapterView)) {
            view.setOnClickListener(v -> listener.onOptionClick(this, v));
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                assignClickListener(group.getChildAt(i), listener);
            }
        }
    }

    public View getHolderView() {
        return holder.getView();
    }

    public View findView(int id) {
        return holder.getView().findViewById(id);
    }

    public boolean isShowing() {
        // Only show adds the layer to a parent, so having one means the sheet is on screen.
        return rootView.getParent() != null;
    }

    public void show() {
        if (isShowing()) {
            return;
        }
        decorView.addView(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (inAnimation != null) {
            sheetView.startAnimation(inAnimation);
        }
        // The sheet must contain a view with id view_container, or the calls below fail on null;
        // it takes focus so that key events such as back go to the sheet.
        View focusView = sheetView.findViewById(R.id.view_container);
        focusView.setFocusable(true);
        focusView.setFocusableInTouchMode(true);
        focusView.requestFocus();
    }

    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        if (outAnimation != null) {
            // the removed layer keeps being drawn while its own animation runs
            sheetView.startAnimation(outAnimation);
            // The layer fades over the same time as the sheet's exit, so the dim leaves together
            // with the sheet.
            Animation fade = new AlphaAnimation(1f, 0f);
            fade.setDuration(outAnimation.getDuration());
            rootView.startAnimation(fade);
        }
        // Removed at once, so isShowing turns false right away and a second dismiss returns early;
        // the listener runs after the removal.
        decorView.removeView(rootView);
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    /**
     * Holds the settings the BaseDialog constructor reads; setContentHolder must be called before
     * create, because the constructor uses the holder without a null check.
     */
    public static class BaseDialogBuilder {

        private final Context context;
        private PanelContent holder;
        private DialogGravity gravity = DialogGravity.BOTTOM;
        private boolean cancelable = true;
        /**
         * Boxed so that null can mean unset, in which case the constructor falls back to
         * cancelable.
         */
        private Boolean canceledOnTouchOutside;
        private boolean dimEnabled = true;
        /**
         * A colour resource id, not a colour value.
         */
        private int backgroundColor = android.R.color.white;
        private final int[] margins = new int[4];
        private int inAnimation;
        private int outAnimation;
        private DeleteOptionsCallback clickListener;
        private DialogDismissListener dismissListener;

        public BaseDialogBuilder(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public BaseDialogBuilder setContentHolder(PanelContent holder) {
            this.holder = holder;
            return this;
        }

        public BaseDialogBuilder setGravity(DialogGravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public BaseDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Defaults to the cancelable setting.
         */
        public BaseDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        public BaseDialogBuilder setDimEnabled(boolean dimEnabled) {
            this.dimEnabled = dimEnabled;
            return this;
        }

        public BaseDialogBuilder setBackgroundColor(@ColorRes int colorRes) {
            this.backgroundColor = colorRes;
            return this;
        }

        public BaseDialogBuilder setMargin(int left, int top, int right, int bottom) {
            margins[0] = left;
            margins[1] = top;
            margins[2] = right;
            margins[3] = bottom;
            return this;
        }

        public BaseDialogBuilder setInAnimation(@AnimRes int animRes) {
            this.inAnimation = animRes;
            return this;
        }

        public BaseDialogBuilder setOutAnimation(@AnimRes int animRes) {
            this.outAnimation = animRes;
            return this;
        }

        public BaseDialogBuilder setOnClickListener(DeleteOptionsCallback listener) {
            this.clickListener = listener;
            return this;
        }

        public BaseDialogBuilder setOnDismissListener(DialogDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /**
         * The settings are read now, so changes made to the builder afterwards do not reach this
         * dialog.
         */
        public BaseDialog create() {
            return new BaseDialog(this);
        }
    }
}
