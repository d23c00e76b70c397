/*
 * Confirmation step of photo verification: it shows the photo at the image_url argument, uploads
 * it on submit and returns to VerifyIntroFragment on retake or back. The upload is a multipart
 * post to base/upload_img. On success the user's verify status becomes 2 in both the profile
 * manager and the preference store. A result dialog is shown only if the fragment is still
 * attached.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.FileUtils;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import com.altavel.dating.bbw.wink.tool.FileUtils2;
public class VerifyPhotoFragment extends Fragment implements View.OnClickListener {
    /**
     * Local file path from the arguments, shown as a file URI and uploaded as a File.
     */
    private String imageUrl;

    /**
     * Replaces this screen with a new intro fragment in the verification frame without adding to
     * the back stack.
     */
    private void openRetake() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.activity_verification_frame, new VerifyIntroFragment());
        ft.commitAllowingStateLoss();
    }

    private void bindBackButton(View root) {
        root.findViewById(R.id.verify_back).setOnClickListener((v) -> onBackPressed(v));
    }

    private void bindPhotoViews(View root) {
        ImageView photoView = root.findViewById(R.id.photo_verify_image);
        ImageLoaderHelper.displayPlain(
                getActivity(),
                FileUtils2.toFileUri(imageUrl),
                photoView,
                R.drawable.empty_img_nc,
                true);

        root.findViewById(R.id.photo_verify_submit_button).setOnClickListener(this);
        root.findViewById(R.id.photo_verify_retake_button).setOnClickListener(this);
    }

    private void onBackPressed(View view) {
        openRetake();
    }

    /**
     * The bundle should carry the photo path under image_url, which onCreateView reads.
     */
    public static VerifyPhotoFragment newInstance(Bundle bundle) {
        VerifyPhotoFragment fragment = new VerifyPhotoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void submitPhoto() {
        // An empty or null path skips the upload with no message.
        if (!AppHelper.isEmptyValue(imageUrl)) {
            uploadPhoto(new File(imageUrl));
        }
    }

    private void uploadPhoto(File file) {
        RequestParams params = new RequestParams();
        params.put("type", 3);
        // The photo value names the multipart field that carries the file, verify_photo below.
        params.put("photo", "verify_photo");
        // If the file check fails, the user is told and no request is sent.
        try {
            FileUtils.checkFile(file);
            params.put("verify_photo", file);
        } catch (IOException e) {
            Log.e("VerifyPhotoUpload", "Load verify photo file failed.", e);
            ToastUtils.show(R.string.upload_image_inaccessible);
            return;
        }
        ApiClient.getInstance().postWithContext(getActivity(), "base/upload_img", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject r) {
                // Status is saved before the isAdded check, so it is recorded even when no dialog
                // can be shown.
                UserProfileManager.getInstance().getUserInfo().setVerifyStatus(2);
                BBWinkApp.getPreferenceStore().putInt("profile", "verify_status", 2);
                // A fragment left while the upload ran has no activity to show the result on.
                if (!isAdded()) {
                    return;
                }
                // After the dialog's button is tapped, a rating prompt follows 1.5 seconds later.
                Dialogs.showVerifyResult(getActivity(), true, getResources().getString(R.string.verify_success_tip),
                        (dialog, which) -> (new Handler()).postDelayed(() -> AppHelper.showRatingPrompt("verify"), 1500L));
            }

            @Override
            public void onError(JSONObject e) {
                Log.e("VerifyPhotoUpload", "Upload verify photo failed: " + e);
                if (!isAdded()) {
                    return;
                }
                // Failure shows a fixed message whatever the server returned, with no click
                // action.
                Dialogs.showVerifyResult(getActivity(), false, "The picture is too vague.", null);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Ids other than submit and retake are ignored.
        switch (view.getId()) {
            case R.id.photo_verify_submit_button:
                submitPhoto();
                break;
            case R.id.photo_verify_retake_button:
                openRetake();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.f_verify_confirm, container, false);
        // getArguments must be non-null here, so the fragment needs to be built through
        // newInstance or otherwise given arguments.
        imageUrl = getArguments().getString("image_url");
        bindBackButton(root);
        bindPhotoViews(root);
        return root;
    }
}
