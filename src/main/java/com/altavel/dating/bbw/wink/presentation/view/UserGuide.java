/*
 * Shows an overlay that steps through a list of Guide entries. For each entry it inflates the
 * entry's layout and places the highlight view, tip and arrow at the coordinates the entry
 * supplies. setWizard supplies the list and showGuide(i) shows step i. A tap anywhere on the
 * overlay advances to the next step, or hides the overlay after the last one, while the action
 * view inside the layout hides it at once. Each step's layout must contain the ids
 * user_guide_view, user_guide_tip, user_guide_arrow and user_guide_action.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.Guide;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class UserGuide extends RelativeLayout {
    private List<Guide> wizard = new ArrayList<>();

    public UserGuide(Context context) {
        super(context);
    }

    public UserGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showGuide(final int i) {
        // An index at or past the list size does nothing, so the overlay stays as it was.
        if (i < wizard.size()) {
            setVisibility(View.VISIBLE);
            // Clears the previous step's views before the next layout is inflated into this
            // overlay.
            removeAllViews();
            final Guide guide = wizard.get(i);
            LayoutInflater.from(getContext()).inflate(guide.getLayoutId(), this);

            View guideView = findViewById(R.id.user_guide_view);
            guideView.setTranslationX(guide.getGuideViewLeft());
            guideView.setTranslationY(guide.getGuideViewTop());

            final View tip = findViewById(R.id.user_guide_tip);
            final View arrow = findViewById(R.id.user_guide_arrow);
            // The tip's measured size is known only after layout, so the tip is placed in a global
            // layout callback.
            tip.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Centres the tip over the highlighted view, then shifts it 30dp left.
                            // At density 1, with left 200, tip width 300 and guide width 100, tx
                            // is 200 - 100 - 30 = 70.
                            float tx = guide.getGuideViewLeft()
                                    - (tip.getMeasuredWidth() - guide.getGuideViewWidth()) / 2
                                    - AppHelper.convertDpToPx(getContext(), 30);

                            // A zero or negative result, such as left 50 giving -80, falls back to
                            // a 10dp offset.
                            tip.setTranslationX(tx > 0 ? tx : AppHelper.convertDpToPx(getContext
                                    (), 10));

                            tip.setTranslationY(guide.getGuideViewTop()
                                    - tip.getMeasuredHeight()
                                    - AppHelper.convertDpToPx(getContext(), 20));

                            // The listener is removed so the positioning runs once per step rather
                            // than on every later layout pass.
                            tip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            arrow.setTranslationX(guide.getGuideViewLeft() + AppHelper.convertDpToPx
                                    (getContext(), 60) / 2);
                            arrow.setTranslationY(guide.getGuideViewTop()
                                    - AppHelper.convertDpToPx(getContext(), 23));
                        }
            });

            findViewById(R.id.user_guide_action).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeAllViews();
                    setVisibility(GONE);
                }
            });

            // Captures this step's index. Each showGuide call installs a new listener that
            // advances from its own step.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (i < wizard.size() - 1) {
                        showGuide(i + 1);
                    } else {
                        removeAllViews();
                        setVisibility(GONE);
                    }
                }
            });
        }
    }

    public void setWizard(List<Guide> wizard) {
        this.wizard = wizard;
    }
}
