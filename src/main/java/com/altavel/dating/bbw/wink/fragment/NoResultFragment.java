/*
 * Reusable empty or error screen whose icon, title, message and button text come from resource ids
 * stored by configure together with an optional retry callback. onCreateView only binds the views
 * and the click handler, and onResume copies the stored ids into those views. An id of zero or
 * less leaves that part of the layout as inflated, so callers can override just some of the parts.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.ActionCallback;

public class NoResultFragment extends Fragment {
    private TextView tryAgainButton;
    private TextView reasonView;
    private TextView titleView;
    private ImageView iconView;
    private ActionCallback retryCallback;

    /**
     * Zero means unset; onResume skips any id that is not above zero.
     */
    private int reasonRes = 0;
    private int titleRes;
    private int buttonTextRes;
    // default drawable resource id
    private int iconRes = 2131231249;

    private void onRetryClicked(View v) {
        // The callback is optional, so a tap with no callback configured does nothing.
        if (retryCallback != null) {
            retryCallback.onAction();
        }
    }

    /**
     * Only stores values, so it can be called before the view exists; they are applied at the next
     * onResume, and a call made while already resumed takes effect only on a later resume.
     */
    public void configure(@DrawableRes int iconRes, @StringRes int titleRes, @StringRes int textRes, @StringRes int buttonTextRes,
                          ActionCallback callback) {

        this.iconRes = iconRes;
        this.reasonRes = textRes;
        this.titleRes = titleRes;
        this.buttonTextRes = buttonTextRes;
        this.retryCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_quick_match_error, container, false);
        tryAgainButton = (TextView) view.findViewById(R.id.quick_match_try_again);
        tryAgainButton.setOnClickListener(v -> onRetryClicked(v));
        reasonView = (TextView) view.findViewById(R.id.match_play_no_result_reason);
        titleView = (TextView) view.findViewById(R.id.match_play_no_result_title);
        iconView = (ImageView) view.findViewById(R.id.no_result_icon);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // For example, configure with titleRes 0 keeps the title from the layout while the other
        // parts are still replaced.
        if (reasonRes > 0) {
            reasonView.setText(reasonRes);
        }
        if (titleRes > 0) {
            titleView.setText(titleRes);
        }
        if (buttonTextRes > 0) {
            tryAgainButton.setText(buttonTextRes);
        }
        if (iconRes > 0) {
            iconView.setImageResource(iconRes);
        }
    }
}
