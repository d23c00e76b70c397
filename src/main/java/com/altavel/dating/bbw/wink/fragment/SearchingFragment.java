/*
 * Pulsing "searching" screen: shows the current user's head image in a circle and loops a
 * two-second animation that grows a frame to three times its size while fading it out. The
 * animation is built and started in onStart, then rewound and cancelled in onStop, so it runs only
 * while the fragment is started.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;

public class SearchingFragment extends Fragment {
    private RelativeLayout infoFrame;
    private ImageView img;
    private AnimatorSet fadeAnim;

    private void startFadeAnim() {
        // With a single value, ofFloat animates from the property's current value to that value,
        // so the frame grows from 1 to 3 over 2000 ms and then jumps back because of RESTART.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(infoFrame, "scaleX", 3);
        scaleX.setDuration(2000);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleX.setRepeatMode(ValueAnimator.RESTART);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(infoFrame, "scaleY", 3);
        scaleY.setDuration(2000);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatMode(ValueAnimator.RESTART);

        ObjectAnimator alpha = ObjectAnimator.ofFloat(infoFrame, "alpha", 0);
        alpha.setDuration(2000);
        alpha.setRepeatCount(ValueAnimator.INFINITE);
        alpha.setRepeatMode(ValueAnimator.RESTART);

        // Each child carries its own infinite repeat, since the three are played together and the
        // set is given no repeat of its own.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY, alpha);

        set.start();
        // Kept so onStop can stop it; every onStart builds a fresh set.
        fadeAnim = set;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_quick_match_searching, container, false);
        infoFrame = (RelativeLayout) v.findViewById(R.id.quick_match_searching_anim_frame);
        img = (ImageView) v.findViewById(R.id.quick_match_search_image);
        // The current user's head image is loaded into img as a circle, with the URL built from
        // the image and the user id.
        UserInfo info = UserProfileManager.getInstance().getUserInfo();
        // last argument is the placeholder drawable resource id
        ImageLoaderHelper.displayCircle(getActivity(), ImageUrls.getImageUrl(info.getHeadImage(), 1, info.getId()), img,
                2131231031);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        startFadeAnim();
    }

    @Override
    public void onStop() {
        if (fadeAnim != null) {
            // Each child is rewound to time 0 before cancel, so the frame's scale and alpha go
            // back to their starting values instead of staying mid-pulse.
            for (Animator a : fadeAnim.getChildAnimations()) {
                ((ValueAnimator) a).setCurrentPlayTime(0);
            }
            fadeAnim.cancel();
            fadeAnim = null;
        }
        super.onStop();
    }
}
