/*
 * Collects a report about the user whose id arrives in the "uid" extra: a reason picked from a
 * list, required text, and up to three optional photos, all sent as one multipart request. The
 * done button turns from gray to the main colour once a reason and some text exist, and submission
 * checks the same condition. Photos fill three fixed slots in order. Tapping a slot's add button
 * records the slot number, target ImageView and next container, then runs permissions, the photo
 * sheet and the picker. The picker callback shows the image, stores its path under "image" plus
 * the slot number, and reveals the next slot.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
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

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.network.ApiErrorMessages;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.BottomDialogBuilder;
import com.altavel.dating.bbw.wink.presentation.view.dialog.ChoiceDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.DeleteOptionsCallback;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.SelectionListener;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.FileUtils;
import com.altavel.dating.bbw.wink.tool.FileUtils2;
import com.altavel.dating.bbw.wink.tool.ResourceArrayUtils;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImagePickCallback;
import com.altavel.dating.bbw.wink.image.ImagePicker;
import com.altavel.dating.bbw.wink.image.ImageUrls;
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
public class ReportActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener {
    private EditText contentEdit;
    private View doneButton;
    private TextView reasonText;

    private View addImage1Button, addImage2Button, addImage3Button;
    private ImageView image1, image2, image3;

    private String reportUid;
    /**
     * Zero means no reason chosen; otherwise it is the list position plus one, so the value sent
     * as "type" is one-based.
     */
    private int reasonIndex = 0;

    /**
     * Slot 1, 2 or 3 of the last tapped add button. The picker callback reads it later for the
     * file name and the map key, so it must not change between the tap and the result.
     */
    private int imageSlot = 0;
    private ImageView currentImageView;
    /**
     * Made visible once the current slot gets an image; it is null for slot 3, which has no next
     * slot.
     */
    private View nextImageContainer;

    /**
     * Keys are "image1", "image2" and "image3"; picking again for a slot overwrites its entry. A
     * HashMap keeps no key order, but each key also names its own file part.
     */
    private Map<String, String> imagePaths = new HashMap<>();
    private ImagePicker photoPicker = new ImagePicker();
    private ReportPhotoCallback photoCallback = new ReportPhotoCallback();

    private void initViews() {
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;

        initToolbarTitleRes(R.string.report);

        contentEdit = findViewById(R.id.report_abuse_content);
        contentEdit.addTextChangedListener(this);

        doneButton = findViewById(R.id.report_abuse_done);
        addImage1Button = findViewById(R.id.report_abuse_image_add_1);
        addImage2Button = findViewById(R.id.report_abuse_image_add_2);
        addImage3Button = findViewById(R.id.report_abuse_image_add_3);
        image1 = findViewById(R.id.report_abuse_image_1);
        image2 = findViewById(R.id.report_abuse_image_2);
        image3 = findViewById(R.id.report_abuse_image_3);

        reasonText = findViewById(R.id.report_abuse_reason_text);

        findViewById(R.id.report_abuse_reason).setOnClickListener(this);
        doneButton.setOnClickListener(this);

        addImage1Button.setOnClickListener(this);
        addImage2Button.setOnClickListener(this);
        addImage3Button.setOnClickListener(this);
    }

    private void requestPhotoPermissions() {
        // Hands the media-image and camera permission names to f0. The callback's a shows an
        // options dialog for the denied permissions only when its flag is true; b opens the photo
        // sheet only when its flag is true.
        String[] permissionList = {android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.CAMERA};
        XXPermissions.with(this).permission(permissionList).request(new OnPermissionCallback() {
            @Override
            public void onDenied(List<String> deniedPermissions, boolean permanently) {
                if (permanently) {
                    AppHelper.showOptionsDialog(deniedPermissions, "Photos and Camera");
                }
            }

            @Override
            public void onGranted(List<String> grantedPermissions, boolean immediate) {
                if (immediate) {
                    showPhotoOptions();
                }
            }
        });
    }

    private void updateDoneButton() {
        // Needs a reason above zero and non-empty text. Only the background changes here; onClick
        // checks the same condition again before submitting.
        if (reasonIndex > 0 && contentEdit.getText() != null && contentEdit.getText().length() > 0) {
            doneButton.setBackgroundResource(R.drawable.bg_main_color);
        } else {
            doneButton.setBackgroundResource(R.drawable.bg_gray);
        }
    }

    private void showUploadedImage(String filePath) {
        // Fills the image view chosen by the last add tap and records the path under that slot's
        // key, so slot 2 stores "image2".
        ImageLoaderHelper.displayFaded(this, FileUtils2.toFileUri(filePath), currentImageView, 5, R.drawable.empty_img, true);

        imagePaths.put("image" + imageSlot, filePath);

        if (nextImageContainer != null) {
            nextImageContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showPhotoOptions() {
        // Option taps go back to this activity's onClick, whose photo_options cases start the
        // gallery or camera pick.
        BottomDialogBuilder.create(this, R.layout.p_photo_options, new DeleteOptionsCallback() {
            @Override
            public void onOptionClick(BaseDialog baseDialog, View v) {
                baseDialog.dismiss();
                onClick(v);
            }

        }, true).show();
    }

    private void showReasonDialog() {
        // reasonIndex - 1 turns the one-based index back into a list position, so -1 is passed
        // when no reason has been chosen. The listener maps the tapped position back with position
        // + 1, so the first item gives 1.
        ChoiceDialog choiceDialog = BottomDialogBuilder.createChoice(this, getResources().getStringArray(R.array.report_abuse_reason), reasonIndex - 1);
        choiceDialog.setSelectionListener(new SelectionListener() {
            @Override
            public void onSelected(Object selectedValue, View selectedItemView, int position) {
                reasonIndex = position + 1;
                reasonText.setText(ResourceArrayUtils.getArrayItem(R.array.report_abuse_reason, reasonIndex));
                choiceDialog.cancel();

                updateDoneButton();
            }
        });
        choiceDialog.show();
    }

    /**
     * Sends report_uid, the one-based type, content when non-empty, and each photo as a file part
     * named by its map key. "photo" lists those keys joined by commas, for example
     * "image1,image3". A photo that fails to attach is logged and left out while its key stays
     * listed. Success toasts and closes the screen; on error, error_code (0 if absent) is mapped
     * to a message resource and the screen stays open.
     */
    private void submitReport() {
        RequestParams params = new RequestParams();
        params.put("report_uid", reportUid);
        params.put("type", reasonIndex);

        if (!AppHelper.isEmptyValue(contentEdit.getEditableText())) {
            params.put("content", contentEdit.getEditableText().toString());
        }

        if (imagePaths.size() > 0) {
            params.put("photo", StringUtils.toStringBuilder(imagePaths.keySet(), ",").toString());

            for (String key : imagePaths.keySet()) {
                String imagePath = imagePaths.get(key);
                File imageFile = new File(imagePath);
                FileUtils.compressImage(imageFile);

                try {
                    params.put(key, imageFile);
                } catch (Exception e) {
                    Log.e("ReportAbuse", "Add photo failed", e);
                }
            }
        }

        ApiClient.getInstance().postWithContext(this, "message/report", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                ToastUtils.show(R.string.report_success);
                finish();
            }

            @Override
            public void onError(JSONObject response) {
                int errorCode = response.optInt("error_code", 0);
                ToastUtils.show(ApiErrorMessages.getErrorMessageRes(errorCode));
            }
        });
    }

    @AfterPermissionGranted(1006)
    private void selectPhoto() {
        photoPicker.pickImage(this, photoCallback);
    }

    @AfterPermissionGranted(1001)
    private void takePhoto() {
        photoPicker.takePhoto(this, photoCallback);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateDoneButton();
    }

    @Override
    protected void applySlideTransition() {
        applyTransitionPreset(3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the picker, which reports picked images to photoCallback; this
        // screen launches nothing else for a result.
        photoPicker.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_options_choose:
                selectPhoto();
                break;
            case R.id.photo_options_take:
                takePhoto();
                break;
            case R.id.report_abuse_done:
                // Repeats the updateDoneButton condition, so tapping the gray button does nothing.
                if (reasonIndex > 0 && contentEdit.getText() != null && contentEdit.getText().length() > 0) {
                    submitReport();
                }
                break;
            case R.id.report_abuse_image_add_1:
                // Each add button sets the slot, the image view to fill and the container to
                // reveal before asking for permissions, because the picker callback reads these
                // fields later.
                imageSlot = 1;
                currentImageView = image1;
                nextImageContainer = findViewById(R.id.report_abuse_pic_2);
                requestPhotoPermissions();
                break;
            case R.id.report_abuse_image_add_2:
                imageSlot = 2;
                currentImageView = image2;
                nextImageContainer = findViewById(R.id.report_abuse_pic_3);
                requestPhotoPermissions();
                break;
            case R.id.report_abuse_image_add_3:
                imageSlot = 3;
                currentImageView = image3;
                nextImageContainer = null;
                requestPhotoPermissions();
                break;
            case R.id.report_abuse_reason:
                showReasonDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_report);
        reportUid = getIntent().getStringExtra("uid");
        photoPicker.setCropEnabled(false);

        // finish does not stop onCreate, so with an empty uid the views are still set up while the
        // screen closes.
        if (AppHelper.isEmptyValue(reportUid)) {
            finish();
        }

        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding lets EasyPermissions run the @AfterPermissionGranted methods selectPhoto or
        // takePhoto for request codes 1006 or 1001 once they are fully granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Resolves the URI to a file whose name carries the slot, such as "upload_img.jpg2", so each
     * slot uses its own file. It then calls rotateImageFileByExif on that file and shows it in the
     * current slot.
     */
    private class ReportPhotoCallback extends ImagePickCallback {

        @Override
        public void onImagePicked(Uri imageUri) {
            String filePath = ImageUrls.resolveFilePath(ReportActivity.this, imageUri, "upload_img.jpg" + imageSlot);
            FileUtils.rotateImageFileByExif(new File(filePath));

            showUploadedImage(filePath);
        }
    }
}
