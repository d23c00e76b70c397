/*
 * Sends a feedback message with up to three screenshots, either as new feedback or as a reply to
 * an existing item whose id arrives in the "id" intent extra. That id picks the screen title,
 * whether the contact field shows, the endpoint ("feedback/new" or "feedback/reply") and the event
 * posted on success. Images flow from add tap to permission request, photo sheet, picker,
 * FeedbackImageCallback and showSelectedImage, keyed by imageSlot_index. Delete buttons undo a
 * slot through removeImage and clearImageSlot. The activity closes only after the server reports
 * success.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.altavel.dating.bbw.wink.data.Husk;
import com.altavel.dating.bbw.wink.data.Mark;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import com.altavel.dating.bbw.wink.tool.ToastUtils;
public class FeedbackActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener {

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
    /**
     * Id of the item being replied to. Null or empty means new feedback. It is read in onCreate
     * before bindViews, which uses it to show or hide the contact field.
     */
    private String itemId;

    private View confirmButton;

    /**
     * Slot chosen by the last add or delete tap, 1 to 3, with 0 before any tap. The pick callback
     * reads it to name the local file and the upload key, and clearImageSlot reads it to pick
     * which buttons to swap.
     */
    private int imageSlot_index = 0;
    /**
     * Maps upload keys such as "image2" to local file paths. Deleting a slot removes its entry, so
     * only images still shown are uploaded.
     */
    private Map<String, String> imagePaths = new HashMap<>();

    private ImagePicker photoPicker = new ImagePicker();
    private FeedbackImageCallback imageCallback = new FeedbackImageCallback();

    /**
     * Both permissions must be granted before the photo sheet opens. With only one granted,
     * isAllGranted is false in onGranted and nothing happens.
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
     * Looks up each view once and makes this activity the listener for feedback text changes and
     * for every add, delete and confirm button, so each tap is dispatched by id in onClick.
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

        confirmButton = findViewById(R.id.feedback_confirm_button);
        confirmButton.setOnClickListener(this);

        findViewById(R.id.feedback_image_take_1).setOnClickListener(this);
        findViewById(R.id.feedback_image_take_2).setOnClickListener(this);
        findViewById(R.id.feedback_image_take_3).setOnClickListener(this);

        // The contact title and field show only for new feedback. A reply hides them, but the
        // field's text is still sent as "email" and stays empty unless it was typed earlier.
        findViewById(R.id.feedback_contact_title).setVisibility(AppHelper.isEmptyValue(itemId) ? View.VISIBLE : View.GONE);
        contactInfoInput.setVisibility(AppHelper.isEmptyValue(itemId) ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes the photo sheet, then hands the tapped option to onClick, which handles the take and
     * choose ids.
     */
    private void onPhotoOptionClicked(BaseDialog dialog, View v) {
        dialog.dismiss();
        onClick(v);
    }

    /**
     * Set by the add taps: the view that shows the picked image and the frame of the next slot to
     * reveal. Delete taps reset only targetImageView.
     */
    private ImageView targetImageView;
    private View targetFrame;

    /**
     * Receives the camera or gallery image and routes it to the slot chosen before the picker
     * opened.
     */
    private class FeedbackImageCallback extends ImagePickCallback {

        /**
         * The local file is named after the slot, for example "upload_img.jpg3" for slot 3, so
         * each slot has its own file.
         */
        @Override
        public void onImagePicked(Uri photoUri) {
            // Use the photo taken by the Camera application or picked up from Gallery
            String newPhotoPath = ImageUrls.resolveFilePath(FeedbackActivity.this,
                    photoUri, "upload_img.jpg" + imageSlot_index);
            File selectedPhoto = new File(newPhotoPath);
            // Rotation by EXIF happens here once. submitFeedback only compresses.
            FileUtils.rotateImageFileByExif(selectedPhoto);
            showSelectedImage(newPhotoPath);
        }
    }

    /**
     * Shows the picked file, stores its path under "image" plus the slot number, hides the slot's
     * add button and shows its delete button. For slot 2, targetFrame is the third frame, so the
     * third slot appears. Slot 3 has no next frame, which is why targetFrame is checked for null.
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
                deleteButton1.setVisibility(View.VISIBLE);
                break;
            case 2:
                findViewById(R.id.feedback_image_take_2).setVisibility(View.GONE);
                deleteButton2.setVisibility(View.VISIBLE);
                break;
            case 3:
                findViewById(R.id.feedback_image_take_3).setVisibility(View.GONE);
                deleteButton3.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Reverses showSelectedImage for one slot. It clears the preview, shows the add button again
     * and hides the delete button. It relies on imageSlot_index and targetImageView being set by
     * the delete case just before. The next slot's frame, revealed earlier, stays visible.
     */
    private void clearImageSlot() {
        targetImageView.setImageResource(0);
        switch (imageSlot_index) {
            case 1:
                findViewById(R.id.feedback_image_take_1).setVisibility(View.VISIBLE);
                deleteButton1.setVisibility(View.GONE);
                break;
            case 2:
                findViewById(R.id.feedback_image_take_2).setVisibility(View.VISIBLE);
                deleteButton2.setVisibility(View.GONE);
                break;
            case 3:
                findViewById(R.id.feedback_image_take_3).setVisibility(View.VISIBLE);
                deleteButton3.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void showPhotoOptions() {
        BottomDialogBuilder.create(this, R.layout.p_photo_options, this::onPhotoOptionClicked, true).show();
    }


    /**
     * Attaches the text fields and every remaining image, each compressed in place, under its slot
     * key. photoNames records the same keys, so screen_shots reads for example "image1,image3"
     * after slot 2 was deleted, in the map's iteration order.
     */
    private void submitFeedback() {
        RequestParams params = new RequestParams();
        params.put("content", feedbackInput.getEditableText().toString());
        params.put("email", contactInfoInput.getText().toString());
        List<String> photoNames = new ArrayList<>();
        if (imagePaths.size() > 0) {
            for (String key : imagePaths.keySet()) {
                File photo = new File(imagePaths.get(key));
                FileUtils.compressImage(photo);
                try {
                    photoNames.add(key);
                    params.put(key, photo);
                } catch (Exception e) {
                    Log.e("ReportAbuse", "Add photo failed", e);
                }
            }
        }
        params.put("screen_shots", StringUtils.toStringBuilder(photoNames, ",").toString());
        // item_id is sent only for replies, so the server can tell which item the message belongs
        // to.
        if (!AppHelper.isEmptyValue(itemId)) {
            params.put("item_id", itemId);
        }

        // The endpoint depends on itemId: an empty id posts to "feedback/new", any other posts to
        // "feedback/reply".
        ApiClient.getInstance().postWithContext(this, AppHelper.isEmptyValue(itemId) ? "feedback/new" : "feedback/reply", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                ToastUtils.show(R.string.feedback_sent);
                // Subscribers receive a Mark after new feedback and a Husk after a reply.
                EventBus.getDefault().post(AppHelper.isEmptyValue(itemId) ? new Mark() : new Husk());
                // Only new feedback records the send time, in milliseconds since the epoch, under
                // the "flags" store with key "send_feedback_timestamp".
                if (AppHelper.isEmptyValue(itemId)) {
                    // Store current time.
                    BBWinkApp.getPreferenceStore()
                            .putLong("flags", "send_feedback_timestamp", System.currentTimeMillis());
                }
                // The activity closes only here, on success. On error the screen stays open with
                // its input intact, so the user can send again.
                finish();
                applyTransitionPreset(8);
            }

            @Override
            public void onError(JSONObject response) {
                ToastUtils.show(R.string.feedback_sent_fail);
            }
        });
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        feedbackCount.setText(Integer.valueOf(s.length()).toString());
        // The button looks active whenever the text is non-empty, the same condition the confirm
        // case in onClick checks.
        confirmButton.setBackgroundResource(s.length() > 0 ? R.drawable.bg_main_color : R.drawable.bg_gray);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        photoPicker.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * EasyPermissions calls this again once request code 1001 is granted, through
     * onRequestPermissionsResult.
     */
    @AfterPermissionGranted(1001)
    private void takePhoto() {
        photoPicker.takePhoto(this, imageCallback);
    }

    /**
     * Same for the gallery, with request code 1006.
     */
    @AfterPermissionGranted(1006)
    private void selectPhoto() {
        photoPicker.pickImage(this, imageCallback);
    }

    /**
     * Walks the entries with an iterator so removal during iteration is allowed. Keys are unique,
     * so at most one entry goes, and an absent key changes nothing.
     */
    private void removeImage(String key) {
        for (Iterator<Map.Entry<String, String>> it = imagePaths.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> pair = it.next();
            if (pair.getKey().equals(key)) {
                it.remove();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_confirm_button:
                // Only the feedback text is required here. Empty text makes the tap do nothing.
                if (!AppHelper.isEmptyValue(feedbackInput.getText().toString())) {
                    submitFeedback();
                }
                break;
            case R.id.feedback_image_take_1:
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
            // These ids come from the photo options sheet through onPhotoOptionClicked.
            case R.id.photo_options_take:
                takePhoto();
                break;
            case R.id.photo_options_choose:
                selectPhoto();
                break;
            // Each delete case sets the slot and image view before clearImageSlot reads them, and
            // drops the matching "imageN" path so it is not uploaded.
            case R.id.feedback_image_del_1:
                imageSlot_index = 1;
                targetImageView = image1View;
                removeImage("image1");
                clearImageSlot();
                break;
            case R.id.feedback_image_del_2:
                imageSlot_index = 2;
                targetImageView = image2View;
                removeImage("image2");
                clearImageSlot();
                break;
            case R.id.feedback_image_del_3:
                imageSlot_index = 3;
                targetImageView = image3View;
                removeImage("image3");
                clearImageSlot();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar colour is assigned before super.onCreate runs.
        statusBarColor = Color.WHITE;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_feedback);
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        // Read before the title and bindViews, since both depend on whether this is a reply.
        itemId = getIntent().getStringExtra("id");
        initToolbarTitleRes(AppHelper.isEmptyValue(itemId) ? R.string.feedback : R.string.reply);
        // Picked photos are used as they are, with no cropping step.
        photoPicker.setCropEnabled(false);

        bindViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions run the @AfterPermissionGranted methods whose request code matches.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Turns touch focus back on for the feedback box each time the activity starts, when
        // AppHelper.isEmptyValue reports the view itself as non-empty.
        if (!AppHelper.isEmptyValue(feedbackInput)) {
            feedbackInput.setFocusableInTouchMode(true);
        }
    }
}
