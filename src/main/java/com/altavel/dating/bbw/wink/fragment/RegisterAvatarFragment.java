/*
 * Last registration step: the user picks an avatar photo, which is checked and shown, and Done
 * sends everything gathered in RegStore, together with the image file, to base/sign_up. Dialogs
 * and the picker talk back through EventBus, which the fragment joins in onCreateView and leaves
 * in onDestroyView. A Null event opens the permission request and picker, a CountHolder event
 * reopens the upload dialog, and a NameHolder event delivers a chosen file path. A path that
 * passes ImageClassifier and FileTypeChecker becomes RegStore.avatarUrl and sets avatarSelected,
 * which Done requires. After a successful sign-up, the session, token and profile are saved, then
 * the app goes to home, or to sign-in when a VPN is active.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;

import com.altavel.dating.bbw.wink.AuthTokenStore;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.data.CountHolder;
import com.altavel.dating.bbw.wink.data.NameHolder;
import com.altavel.dating.bbw.wink.data.Null;
import com.altavel.dating.bbw.wink.dialog.BannedDialog;
import com.altavel.dating.bbw.wink.dialog.PhotoUploadDialog;
import com.altavel.dating.bbw.wink.dialog.SnapDialog;
import com.altavel.dating.bbw.wink.model.RegStore;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.network.VpnChecker;
import com.altavel.dating.bbw.wink.notification.DeviceTokenUploader;
import com.altavel.dating.bbw.wink.picker.PickerHost;
import com.altavel.dating.bbw.wink.picker.RoundedCornersTransform;
import com.altavel.dating.bbw.wink.gallery.image.GlideImageEngine;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.RegisterActivity;
import com.altavel.dating.bbw.wink.presentation.activity.SignInActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.FileTypeChecker;
import com.altavel.dating.bbw.wink.tool.FileUtils;
import com.altavel.dating.bbw.wink.tool.FileUtils2;
import com.altavel.dating.bbw.wink.tool.ImageClassifier;
import com.altavel.dating.bbw.wink.tool.PasswordHasher;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class RegisterAvatarFragment extends ToolbarFragment implements View.OnClickListener {

    private ImageView backButton;
    private ImageView avatarView;
    private ImageView editButton;
    private LinearLayout checkPhotoLayout;

    private TextView doneButton;

    /**
     * Selects between the two picker modes passed to setMode.
     */
    private boolean frontCamera = true;
    /**
     * Set only after a picked image passes both checks in onCrop; hasAvatar blocks Done until
     * then.
     */
    private boolean avatarSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.three_register, container, false);

        // Initializing title bar view
        super.titleViewId = R.id.toolbar_title;
        toolbar = view.findViewById(R.id.main_toolbar);

        initViews(view);

        // The check is needed because onCreateView can run again for the same instance when the
        // user returns to this step, and registering a subscriber twice makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // The upload dialog opens as soon as the view is built, in state 1, the same state the
        // avatar and edit buttons use.
        showLoadingDialog(1);

        return view;
    }

    /**
     * The parameters match a dialog click listener, so this method can serve as the OK action of
     * the VPN dialog.
     */
    private void goToSignIn(DialogInterface dialog, int which) {
        ((BaseActivity) getActivity()).launchIntent(new Intent(getActivity(), SignInActivity.class));
    }

    // Permission: Read and Camera
    private void openImagePicker() {
        String[] perms = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA};
        // Image reading and the camera are requested together, and the picker opens only when the
        // callback reports that every permission was granted.
        XXPermissions.with(this).permission(perms).request(new OnPermissionCallback() {

            @Override
            public void onDenied(List<String> permission, boolean isAccept) {
                // When the denial callback's flag is true, an options dialog for these permissions
                // is shown instead of the picker.
                if (isAccept) {
                    AppHelper.showOptionsDialog(permission, "Photos and Camera");
                }
            }

            @Override
            public void onGranted(List<String> allAccept, boolean isAllAccept) {
                if (isAllAccept) {
                    // The crop box is 252 by 336, a 3:4 portrait ratio.
                    PickerHost.of(getActivity())
                            .createSelector()
                            .setImageLoader(new GlideImageEngine())
                            .setSpanCount(3)
                            .enableCamera()
                            .enablePreview()
                            .setCropWidth(252)
                            .setCropHeight(336)
                            .setTag("com.altavel.dating.bbw.wink.imagePicker.provider")
                            .setMode(frontCamera ? 1 : 9)
                            .start(505);
                }
            }
        });
    }

    private void submitRegistration() {
        RegStore regStore = ((RegisterActivity) getActivity()).getRegStore();

        RequestParams params = new RequestParams();

        // Forgets the cached location fix before the new account exists, so nothing from an earlier
        // user carries over.
        BBWinkApp.getLocationService().reset();

        params.put("email", regStore.email);
        // Only the value from PasswordHasher is sent; RegStore keeps the password as typed.
        params.put("password", PasswordHasher.hash(regStore.password));
        params.put("gender", regStore.gender);
        params.put("nickname", regStore.nickname);
        params.put("birthday", regStore.birthday);

        // Location is optional: each id is sent only when the matching RegStore object is
        // non-empty according to AppHelper.isEmptyValue.
        if (!AppHelper.isEmptyValue(regStore.country))
            params.put("country", regStore.country.id);

        if (!AppHelper.isEmptyValue(regStore.state))
            params.put("state", regStore.state.id);

        if (!AppHelper.isEmptyValue(regStore.city))
            params.put("city", regStore.city.id);

        // headimg names the multipart field that carries the file, which is added below as
        // avatar_image.
        params.put("headimg", "avatar_image");

        // avatarUrl holds the local file path set in onCrop; the file is rotated by its EXIF
        // orientation and then compressed before it is attached.
        File avatarImage = new File(regStore.avatarUrl);

        try {
            FileUtils.rotateImageFileByExif(avatarImage);

            FileUtils.compressImage(avatarImage);

            params.put("avatar_image", avatarImage);
        } catch (FileNotFoundException e) {
            Dialogs.showMessageRes(getActivity(), R.string.photo_upload_error);
            return;
        }

        ApiClient.getInstance().postWithContext(
            getActivity(),
            "base/sign_up",
            params,
            new ApiClient.ApiCallback() {
                @Override
                public void onSuccess2(JSONObject resObj) {

                    String userId = resObj.optString("user_id", "");
                    String token = resObj.optString("token", "");
                    String headImg = resObj.optString("headimg", "");

                    // A response handled as success still fails here when user_id or token is
                    // missing or empty; headimg may be empty.
                    if (AppHelper.isEmptyValue(userId) || AppHelper.isEmptyValue(token))
                        showError("RegisterFragment", R.string.register_error, resObj);
                    else
                        onRegisterSuccess(userId, token, headImg);
                }

                @Override
                public void onError(JSONObject resErrObj) {
                    showError("RegisterFragment", R.string.register_error, resErrObj);
                }
            }
        );
    }

    private void loadAvatar(String avatarImage) {
        Glide.with(this)
                .load(FileUtils2.toFileUri(avatarImage))
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransform(10f)))
                .into(avatarView);
    }

    private void onRegisterSuccess(String userId, String token, String headImg) {
        // Conversation data is cleared, and the credentials, device token, auth token and profile
        // are saved, before the VPN check, so all of them are in place on both branches.
        ConversationManager.getInstance().clear();
        // Save login credentials
        this.saveLoginCredentials();
        DeviceTokenUploader.syncDeviceToken();
        AuthTokenStore.saveToken(token);
        this.saveUserProfile(userId, headImg);
        // With a VPN connected, the OK button leads to sign-in instead of home, and the
        // registration time and IM service steps are skipped.
        if (VpnChecker.isVpnConnected(getActivity())) {
            Dialogs.showOkDialog(getActivity(), getString(R.string.turn_of_vpn),
                    (device, which) -> this.goToSignIn(device, which));
        } else {
            // Records when registration finished, under flags/reg_time in milliseconds since the
            // epoch, then starts the IM service before going home.
            BBWinkApp.getPreferenceStore().putLong("flags", "reg_time", System.currentTimeMillis());
            BBWinkApp.getSessionManager().startImService();
            // Redirect to home page
            this.goToHome();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the guarded register in onCreateView, so events stop arriving once the
        // view is gone.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Returns false and shows a toast until onCrop accepts an image; an avatarUrl restored from
     * RegStore does not count on its own.
     */
    private boolean hasAvatar() {
        if (!avatarSelected) {
            ToastUtils.show(R.string.avatar_empty);

            return false;
        }

        return true;
    }

    private void showFileErrorDialog() {
        Dialog dialog = new BannedDialog(getActivity());
        if (dialog.isShowing())
            dialog.dismiss();
        else {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * state is passed straight to PhotoUploadDialog: this class passes 1 from the avatar, edit and
     * CountHolder paths and 2 from the check_pho row. Unlike the two error dialogs, this one
     * cannot be closed with back or a touch outside.
     */
    private void showLoadingDialog(int state) {
        Dialog dialog = new PhotoUploadDialog(getActivity(), state);
        if (dialog.isShowing())
            dialog.dismiss();
        else {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void showImageErrorDialog() {
        Dialog dialog = new SnapDialog(getActivity());
        if (dialog.isShowing())
            dialog.dismiss();
        else {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }
    /**
     * Save login credentials (email, password) to the session manager.
     */
    private void saveLoginCredentials() {
        RegStore regStore = ((RegisterActivity) getActivity()).getRegStore();
        // The session manager receives the email and the password as typed, both taken from
        // RegStore.
        BBWinkApp.getSessionManager().saveSessionToken(regStore.email, regStore.password);
    }

    /**
     * Create UserInfo struct and persist using UserProfileManager.
     */
    private void saveUserProfile(String userId, String headImg) {
        RegStore regStore = ((RegisterActivity) getActivity()).getRegStore();
        // The profile combines the server's user id and head image with gender, nickname, birthday
        // and location from the earlier steps.
        UserInfo userInfo = new UserInfo();
        userInfo.setId(userId);
        userInfo.setGender(regStore.gender);
        userInfo.setNickname(regStore.nickname);
        userInfo.setBirthday(regStore.birthday);
        userInfo.setCountry(regStore.country);
        userInfo.setDistrict(regStore.state);
        userInfo.setCity(regStore.city);
        userInfo.setHeadImage(headImg);

        UserProfileManager.getInstance().setUserInfo(userInfo);
    }

    /**
     * Navigate to home view.
     */
    private void goToHome() {
        ((BaseActivity) getActivity()).launchIntent(new Intent(getActivity(), HomeActivity.class));
    }

    private void showAvatarPreview() {
        RegStore regStore = ((RegisterActivity) getActivity()).getRegStore();
        // A gender placeholder is shown first (female for 1, male for any other value), then
        // replaced by the stored avatar when RegStore has one, for example when this view is
        // rebuilt.
        switch (regStore.gender) {
            case 1: //female
                avatarView.setImageResource(R.mipmap.woman_photo);
                break;
            default:
                avatarView.setImageResource(R.mipmap.man_photo);
                break;
        }

        if (!AppHelper.isEmptyValue(regStore.avatarUrl))
            loadAvatar(regStore.avatarUrl);
    }

    private void initViews(View view) {
        this.backButton = view.findViewById(R.id.back);
        this.avatarView = view.findViewById(R.id.head);
        this.editButton = view.findViewById(R.id.edit);
        this.checkPhotoLayout = view.findViewById(R.id.check_pho);
        this.doneButton = view.findViewById(R.id.done);

        this.backButton.setOnClickListener(this);
        this.avatarView.setOnClickListener(this);
        this.editButton.setOnClickListener(this);
        this.checkPhotoLayout.setOnClickListener(this);
        this.doneButton.setOnClickListener(this);

        // This needs the RegisterActivity host, so it runs after all views are found.
        showAvatarPreview();
    }

    @Override
    protected void initNavigation() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                switchFragment(R.id.frag_register, backFragment, false);
                break;
            case R.id.check_pho:
                // check_pho opens the upload dialog in state 2; the avatar and edit buttons open
                // it in state 1.
                showLoadingDialog(2);
                break;
            case R.id.done:
                if (hasAvatar()) {
                    submitRegistration();
                }
                break;
            case R.id.edit:
                showLoadingDialog(1);
                break;
            case R.id.head:
                showLoadingDialog(1);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhoto(Null event) {
        // EventBus delivers this on the main thread; opening the picker starts with the permission
        // request.
        openImagePicker();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDia(CountHolder event) {
        showLoadingDialog(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCrop(NameHolder event) {

        // An empty path is ignored. A flagged image shows BannedDialog, an invalid file type shows
        // SnapDialog, and only a path that passes both checks becomes the avatar.
        if (!AppHelper.isEmptyValue(event.name)) {
            RegStore regStore = ((RegisterActivity) getActivity()).getRegStore();

            if (ImageClassifier.isFlagged(getActivity(), event.name))
                showFileErrorDialog();
            else if (FileTypeChecker.isInvalid(getActivity(), event.name))
                showImageErrorDialog();
            else {
                // The path goes into RegStore, where submitRegistration and a rebuilt view read
                // it.
                regStore.avatarUrl = event.name;
                loadAvatar(regStore.avatarUrl);
                editButton.setVisibility(View.VISIBLE);
                avatarSelected = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int permission = grantResults[0];
    }
}
