/*
 * Intro screen for photo verification. The take-photo button starts the camera through ImagePicker
 * with cropping turned off. The picked Uri is resolved to a file path and passed under "image_url"
 * to a new VerifyPhotoFragment, which replaces this one in the verification frame. Activity
 * results and permission results must be forwarded here, to the picker and to EasyPermissions, for
 * this chain to finish.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.tool.FilePathResolver;
import com.altavel.dating.bbw.wink.image.ImagePickCallback;
import com.altavel.dating.bbw.wink.image.ImagePicker;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class VerifyIntroFragment extends Fragment implements View.OnClickListener {

    private ImagePicker photoPicker;
    private PhotoUriCallback photoCallback;

    /**
     * The picker and callback are created with the fragment and reused for each photo request.
     */
    public VerifyIntroFragment() {
        photoPicker = new ImagePicker();
        photoCallback = new PhotoUriCallback();
    }

    private void bindBackButton(View rootView) {
        rootView.findViewById(R.id.verify_back).setOnClickListener(this);
    }

    private void bindTakePhotoButton(View rootView) {
        rootView.findViewById(R.id.photo_verify_take_photo_button).setOnClickListener(this);
    }

    /**
     * Wraps the resolved path in a bundle for VerifyPhotoFragment.newInstance.
     */
    private void showPhotoPreview(String imagePath) {
        Bundle bundle = new Bundle();
        bundle.putString("image_url", imagePath);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        VerifyPhotoFragment photoFragment = VerifyPhotoFragment.newInstance(bundle);
        transaction.replace(R.id.activity_verification_frame, photoFragment);

        // commitAllowingStateLoss lets the replacement go through even if the activity state was
        // already saved when the picker result arrives.
        transaction.commitAllowingStateLoss();
    }

    /**
     * With EasyPermissions, this method is invoked again after the permissions requested under
     * code 1006 are all granted.
     */
    @AfterPermissionGranted(1006)
    private void selectPhoto() {
        photoPicker.pickImage(this, photoCallback);
    }

    /**
     * Invoked again by EasyPermissions once the permissions requested under code 1001 are granted,
     * so a first tap that triggers a permission prompt still opens the camera.
     */
    @AfterPermissionGranted(1001)
    private void takePhoto() {
        photoPicker.takePhoto(this, photoCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the picker never sees the camera result and onImagePicked is
        // never called.
        photoPicker.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.photo_verify_take_photo_button:
                takePhoto();
                break;

            case R.id.verify_back:
                getActivity().onBackPressed();

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_verify_intro, container, false);

        // With cropping off, the picker returns the photo's Uri as taken.
        photoPicker.setCropEnabled(false);

        bindBackButton(view);
        bindTakePhotoButton(view);
        return view;
    }

    /**
     * Runs when the picker delivers an image and turns its content Uri into a file path for the
     * preview screen.
     */
    private class PhotoUriCallback extends ImagePickCallback {

        @Override
        public void onImagePicked(Uri imageUri) {
            String imagePath = FilePathResolver.getPath(getActivity(), imageUri);
            showPhotoPreview(imagePath);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers the @AfterPermissionGranted methods
        // above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
