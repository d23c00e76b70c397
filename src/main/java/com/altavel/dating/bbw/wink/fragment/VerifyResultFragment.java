/*
 * Shows the current user's verification photo and outcome, read from UserProfileManager. The icon
 * and text show success only when the verify status is 4. When the user is verified, the tip and
 * the retake button are hidden. The retake button swaps this screen for a fresh
 * VerifyIntroFragment in the same frame.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;

public class VerifyResultFragment extends Fragment {

    private void bindBackButton(View rootView) {
        rootView.findViewById(R.id.verify_back).setOnClickListener(view -> goBack(view));
    }

    private void bindResultViews(View rootView) {
        // Reads the profile when the view is created, so a status change shows only after the view
        // is rebuilt.
        UserInfo user = UserProfileManager.getInstance().getUserInfo();

        ImageView photoView = rootView.findViewById(R.id.photo_verify_image);
        // Builds the URL from the stored verify image, the size argument 1 and the user id.
        String url = ImageUrls.getImageUrl(user.getVerifyImage(), 1, user.getId());
        // Loads with a fade and shows empty_img as the placeholder while loading or on failure.
        ImageLoaderHelper.displayFaded(getActivity(), url, photoView, 0, R.drawable.empty_img, false);

        ImageView resultIcon = rootView.findViewById(R.id.photo_verify_icon);

        // status 4 means the verification photo was accepted
        boolean verifySuccess = user.getVerifyStatus() == 4;
        resultIcon.setImageResource(verifySuccess ? R.drawable.ic_verify_success : R.drawable.ic_verify_failed);

        TextView resultTextView = rootView.findViewById(R.id.photo_verify_result);
        resultTextView.setText(verifySuccess ? R.string.verify_success : R.string.verify_failed);

        // Visibility follows isVerified, which is a separate check from the status-4 test used for
        // the icon and text.
        if(user.isVerified()) {
            rootView.findViewById(R.id.photo_verify_tip).setVisibility(View.GONE);
            rootView.findViewById(R.id.photo_verify_button).setVisibility(View.GONE);
        }

        // The listener is set even when the button has just been hidden.
        rootView.findViewById(R.id.photo_verify_button).setOnClickListener(view -> openRetakeIntro(view));
    }

    private void goBack(View view) {
        getActivity().onBackPressed();
    }

    private void openRetakeIntro(View view) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // A new intro fragment is created for each retake, so the photo picker state starts fresh.
        transaction.replace(R.id.activity_verification_frame, new VerifyIntroFragment());
        transaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_verify_result, container, false);
        bindBackButton(view);
        bindResultViews(view);
        return view;
    }
}
