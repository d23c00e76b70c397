/*
 * Collects a contact message, an optional reply address, the registration email and up to three
 * screenshots, then posts them to the "settings/contact" endpoint. Tapping a slot's add button
 * records the slot in imageSlot_index, targetImageView and targetFrame, asks for media and camera
 * permissions, and on full grant opens a bottom sheet whose take and choose buttons are routed
 * back into onClick. The picker's result arrives through onActivityResult and
 * ContactImageCallback, which stores the image path under the current slot. The slot fields must
 * therefore stay unchanged between the tap and the picker result.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImagePickCallback;
import com.altavel.dating.bbw.wink.image.ImagePicker;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.BottomDialogBuilder;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.FileUtils;
import com.altavel.dating.bbw.wink.tool.FileUtils2;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import com.altavel.dating.bbw.wink.tool.ToastUtils;
public class ContactUsActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener {

    private EditText feedbackInput;
    private TextView feedbackCount;
    private View image1Frame;
    private View image2Frame;
    private View image3Frame;
    private ImageView image1View;
    private ImageView image2View;
    private ImageView image3View;
    private View deleteButton1;
    private View deleteButton2;
    private View deleteButton3;
    private EditText contactInfoInput;
    private EditText regEmailInput;

    private View confirmButton;

    /**
     * Slot chosen by the last add tap, 1 to 3, with 0 before any tap. The pick callback reads it
     * later to name both the local file and the upload field.
     */
    private int imageSlot_index = 0;
    /**
     * Maps upload field names such as "image2" to local file paths. A slot picked twice keeps only
     * its latest path because the key is the same.
     */
    private Map<String, String> imagePaths = new HashMap<>();

    private ImagePicker photoPicker = new ImagePicker();
    private ContactImageCallback imageCallback = new ContactImageCallback();

    /**
     * Both permissions must be granted before the photo sheet is shown. With only one granted,
     * isAllGranted is false in onGranted and nothing opens.
     */
    private void requestMediaPermissions() {
        @SuppressLint("InlinedApi")
        String[] params = {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA
        };

        XXPermissions.with(this)
                .permission(params)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onDenied(List<String> permissions, boolean isAllGranted) {
                        if (isAllGranted) {
                            AppHelper.showOptionsDialog(permissions, "Photos and Camera");
                        }
                    }

                    @Override
                    public void onGranted(List<String> permissions, boolean isAllGranted) {
                        if (isAllGranted) {
                            showPhotoOptions();
                        }
                    }
                });
    }


    /**
     * The feedback text and registration email are required, while the contact info field may stay
     * empty. For example, text "hi" with an empty email returns false and the confirm tap is
     * ignored.
     */
    private boolean isFormValid() {
        return !AppHelper.isEmptyValue(feedbackInput.getText().toString())
                && !AppHelper.isEmptyValue(regEmailInput.getText().toString());
    }


    /**
     * Looks up each view once and makes this activity the listener for feedback text changes and
     * for clicks, so every tap is dispatched by view id in onClick.
     */
    private void bindViews() {
        feedbackInput = findViewById(R.id.feedback_input);
        feedbackInput.addTextChangedListener(this);
        feedbackCount = findViewById(R.id.feedback_count);
        image1Frame = findViewById(R.id.feedback_image_1_fr);
        image2Frame = findViewById(R.id.feedback_image_2_fr);
        image3Frame = findViewById(R.id.feedback_image_3_fr);
        image1View = findViewById(R.id.feedback_image_1);
        image2View = findViewById(R.id.feedback_image_2);
        image3View = findViewById(R.id.feedback_image_3);
        deleteButton1 = findViewById(R.id.feedback_image_del_1);
        deleteButton1.setOnClickListener(this);
        deleteButton2 = findViewById(R.id.feedback_image_del_2);
        deleteButton2.setOnClickListener(this);
        deleteButton3 = findViewById(R.id.feedback_image_del_3);
        deleteButton3.setOnClickListener(this);
        contactInfoInput = findViewById(R.id.feedback_contact_info);
        regEmailInput = findViewById(R.id.contact_reg_email);
        // The registration email is prefilled only when a session token exists. Otherwise the user
        // has to type it, since isFormValid requires it.
        if (BBWinkApp.getSessionManager().getSessionToken() != null) {
            regEmailInput.setText(BBWinkApp.getSessionManager().getSessionToken().getEmail());
        }

        confirmButton = findViewById(R.id.feedback_confirm_button);
        confirmButton.setOnClickListener(this);

        findViewById(R.id.feedback_image_take_1).setOnClickListener(this);
        findViewById(R.id.feedback_image_take_2).setOnClickListener(this);
        findViewById(R.id.feedback_image_take_3).setOnClickListener(this);
    }

    /**
     * Click handler for the bottom sheet. It closes the sheet first, then reuses onClick so the
     * take and choose ids are handled in the same switch as the screen's own buttons.
     */
    private void onPhotoOptionClicked(BaseDialog dialog, View v) {
        dialog.dismiss();
        onClick(v);
    }

    /**
     * Set by the add taps in onClick and read when the picked image arrives. One is the view that
     * shows the image, the other is the frame of the next slot to reveal.
     */
    private ImageView targetImageView;
    private View targetFrame;


    /**
     * Shows the picked file in the slot's image view, stores its path under "image" plus the slot
     * number, and hides that slot's add button. For slot 1, targetFrame is the second frame, so
     * picking the first image reveals the second slot. Slot 3 has no next frame, which is why
     * targetFrame is checked for null.
     */
    private void showSelectedImage(String uri) {
        ImageLoaderHelper.displayFaded(this, FileUtils2.toFileUri(uri), targetImageView, 0, R.drawable.empty_img_nc, true);
        imagePaths.put("image" + imageSlot_index, uri);
        if (targetFrame != null) {
            targetFrame.setVisibility(View.VISIBLE);
        }
        switch (imageSlot_index) {
            case 1:
                findViewById(R.id.feedback_image_take_1).setVisibility(View.GONE);
                break;
            case 2:
                findViewById(R.id.feedback_image_take_2).setVisibility(View.GONE);
                break;
            case 3:
                findViewById(R.id.feedback_image_take_3).setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    private void showPhotoOptions() {
        BottomDialogBuilder.create(this, R.layout.p_photo_options, this::onPhotoOptionClicked, true).show();
    }

    /**
     * Builds a multipart request from the three text fields and every stored image. Each file is
     * rotated by its EXIF data and compressed in place before it is attached under its slot key.
     * screen_shots lists the same keys joined by commas, such as "image1,image3", in the map's
     * iteration order.
     */
    private void submitFeedback() {
        RequestParams params = new RequestParams();
        params.put("content", feedbackInput.getEditableText().toString());
        params.put("email", contactInfoInput.getText().toString());
        params.put("reg_email", regEmailInput.getText().toString());
        if (imagePaths.size() > 0) {
            for (String key : imagePaths.keySet()) {
                File photo = new File(imagePaths.get(key));
                FileUtils.rotateImageFileByExif(photo);
                FileUtils.compressImage(photo);
                try {
                    // Attaching a file can throw. The failure is logged and the loop moves on to
                    // the next image.
                    params.put(key, photo);
                } catch (Exception e) {
                    Log.e("ReportAbuse", "Add photo failed", e);
                }
            }
        }
        params.put("screen_shots", StringUtils.toStringBuilder(imagePaths.keySet(), ","));
        ApiClient.getInstance().postWithoutContext("settings/contact", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                ToastUtils.show(R.string.feedback_sent);
            }

            @Override
            public void onError(JSONObject response) {
                ToastUtils.show(R.string.feedback_sent_fail);
            }
        });
        // The activity closes as soon as the request is queued, without waiting for the reply. The
        // success or failure toast comes from the callback afterwards.
        finish();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The counter shows the current character count, for example "12" after twelve characters.
        feedbackCount.setText(Integer.valueOf(s.length()).toString());
        // The confirm button looks active only when the feedback and the registration email are
        // both non-empty. Only the feedback box has this watcher, so editing the email alone does
        // not refresh the background.
        confirmButton.setBackgroundResource((s.length() > 0 && !AppHelper.isEmptyValue(regEmailInput.getText())) ? R.drawable.bg_main_color : R.drawable.bg_gray);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards camera and gallery results to the picker, which turns them into an
        // onImagePicked call on imageCallback.
        photoPicker.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * EasyPermissions calls this again once request code 1001 is granted, through the forwarding
     * in onRequestPermissionsResult.
     */
    @AfterPermissionGranted(1001)
    private void takePhoto() {
        photoPicker.takePhoto(this, imageCallback);
    }

    @AfterPermissionGranted(1006)
    private void selectPhoto() {
        photoPicker.pickImage(this, imageCallback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_confirm_button:
                if (isFormValid()) {
                    submitFeedback();
                }
                break;
            case R.id.feedback_image_take_1:
                // Slot 1 shows its image in the first view and reveals the second frame. The next
                // two cases follow the same pattern one slot later.
                imageSlot_index = 1;
                targetImageView = image1View;
                targetFrame = image2Frame;
                requestMediaPermissions();
                break;
            case R.id.feedback_image_take_2:
                imageSlot_index = 2;
                targetImageView = image2View;
                targetFrame = image3Frame;
                requestMediaPermissions();
                break;
            case R.id.feedback_image_take_3:
                imageSlot_index = 3;
                targetImageView = image3View;
                targetFrame = null;
                requestMediaPermissions();
                break;
            // These ids belong to the photo options sheet and arrive here through
            // onPhotoOptionClicked.
            case R.id.photo_options_take:
                takePhoto();
                break;
            case R.id.photo_options_choose:
                selectPhoto();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        statusBarColor = Color.WHITE;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_contact_us);
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.contact);
        // Picked photos are used as they are, with no cropping step.
        photoPicker.setCropEnabled(false);

        bindViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions run the @AfterPermissionGranted methods whose request code matches.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Receives the camera or gallery image and routes it to the slot chosen before the picker
     * opened.
     */
    private class ContactImageCallback extends ImagePickCallback {

        /**
         * Resolves the picked URI to a local file named after the slot, for example
         * "upload_img.jpg2" for slot 2, so each slot keeps its own file.
         */
        @Override
        public void onImagePicked(Uri photoUri) {
            // Use the photo taken by the Camera application or picked up from Gallery
            String newPhotoPath = ImageUrls.resolveFilePath(ContactUsActivity.this,
                    photoUri, "upload_img.jpg" + imageSlot_index);
            File selectedPhoto = new File(newPhotoPath);
            // The orientation is fixed here, before the preview is shown. submitFeedback rotates
            // the same file again before upload.
            FileUtils.rotateImageFileByExif(selectedPhoto);
            showSelectedImage(newPhotoPath);
        }
    }

}
