/*
 * Lets the user write a post of text, up to six images and an optional place name, then uploads it
 * all as one multipart request. imagePaths is both the post's image list and the grid's data: it
 * holds picked file paths plus one "ready_upload" placeholder that the grid draws as an add cell.
 * getSelectedImages removes that placeholder before validation and upload. Tapping the add cell
 * leads to the permission check, then a gallery-or-camera sheet, then the picker, whose callback
 * feeds addImage. The place name comes from the address callback or from the BlogLocActivity
 * result, and both go through showAddress to set locationName.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.o.LocationService;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.FullGridView;
import com.altavel.dating.bbw.wink.presentation.view.dialog.BottomDialogBuilder;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.snackbar.TopSnackBar;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.FilePathResolver;
import com.altavel.dating.bbw.wink.tool.FileUtils;
import com.altavel.dating.bbw.wink.tool.FileUtils2;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImagePickCallback;
import com.altavel.dating.bbw.wink.image.ImagePicker;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import com.altavel.dating.bbw.wink.tool.ToastUtils;
public class PostBlogActivity extends ToolbarActivity implements View.OnClickListener, TextWatcher, LocationService.AddressCallback {

    private EditText contentEdit;
    private FullGridView imageGrid;
    private TextView locationText, wordCountText;
    private String locationName;

    private Address currentAddress;
    private PhotoGridAdapter adapter;

    /**
     * onCreate adds "ready_upload" before anything else, so the list starts as just the add cell,
     * and the placeholder stays last while it is present.
     */
    private List<String> imagePaths = new ArrayList<>();

    /**
     * Grid position of the last tapped cell, set from the view tag in PhotoGridAdapter.onClick and
     * passed as the starting index to the image gallery.
     */
    private int selectedIndex = 0;

    private ImagePicker photoPicker = new ImagePicker();
    private PhotoResultCallback photoCallback = new PhotoResultCallback();

    /**
     * Inserts before the placeholder so the add cell stays at the end; for example
     * ["a","ready_upload"] plus "b" gives ["a","b","ready_upload"]. When the list grows past six
     * entries (six images plus the placeholder), the placeholder is dropped. The grid then holds
     * six images and no add cell. With no placeholder present, the path is appended.
     */
    private void addImage(String imagePath) {
        // "ready_upload" is the placeholder cell used to add another image
        int uploadIndex = imagePaths.indexOf("ready_upload");
        if (uploadIndex >= 0) {
            imagePaths.add(uploadIndex, imagePath);
        } else {
            imagePaths.add(imagePath);
        }

        if (imagePaths.size() > 6) {
            imagePaths.remove("ready_upload");
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The result code is always RESULT_OK; success or failure is carried only by the boolean
     * "result" extra, so the caller must read the extra.
     */
    private void finishWithResult(boolean result) {
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(RESULT_OK, data);

        finish();
    }

    private boolean validateContent() {
        // Posting needs non-empty text or at least one real image; the placeholder never counts
        // because getSelectedImages strips it. The snackbar stays for 5000 ms.
        if (AppHelper.isEmptyValue(contentEdit.getEditableText().toString()) && getSelectedImages().size() == 0) {
            TopSnackBar.show(contentEdit, R.string.content_or_image_empty, 5000);
            return false;
        }
        return true;
    }

    /**
     * Works on a copy, so removing the placeholder here leaves the grid's list unchanged; only
     * onCreate adds the placeholder, so there is at most one to remove.
     */
    private ArrayList<String> getSelectedImages() {
        ArrayList<String> imageList = new ArrayList<>(imagePaths);
        if (imageList.contains("ready_upload")) {
            imageList.remove("ready_upload");
        }

        return imageList;
    }

    private void registerEventBus() {
        BBWinkApp.getLocationService().fetchNearbyAddresses(this);
    }

    private void initViews() {
        contentEdit = findViewById(R.id.moment_create_content);
        // The activity itself is the text watcher, so every edit refreshes the remaining-character
        // counter in afterTextChanged.
        contentEdit.addTextChangedListener(this);

        imageGrid = findViewById(R.id.moment_create_image_grid);
        locationText = findViewById(R.id.moment_create_location);
        // Only the location frame is routed to this activity's onClick, which opens
        // BlogLocActivity.
        findViewById(R.id.moment_create_location_frame).setOnClickListener(this);

        wordCountText = findViewById(R.id.moment_create_word_num);

        adapter = new PhotoGridAdapter();
        imageGrid.setAdapter(adapter);
    }

    private void onNavigationClick(View v) {
        finishActivity();
    }

    /**
     * Dismisses the sheet first, then starts the gallery or camera pick depending on which option
     * view was tapped; any other id does nothing.
     */
    private void onPhotoOptionClick(BaseDialog baseDialog, View v) {
        baseDialog.dismiss();
        switch (v.getId()) {
            case R.id.photo_options_choose:
                selectPhoto();
                break;
            case R.id.photo_options_take:
                takePhoto();
                break;
        }
    }

    private void requestPhotoPermissions() {
        // Hands the media-image and camera permission names to f0. The callback's a shows an
        // options dialog listing the denied permissions only when its flag is true; b opens the
        // photo sheet only when its flag is true.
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

    /**
     * Builds the multipart request: content always, location only when showAddress produced a
     * non-empty name, coordinates when a current location exists, and each image as a file part.
     * On success it toasts and finishes with result true. On error it shows the error string and
     * finishes with false, so the screen closes in both cases.
     */
    private void postMoment() {
        String content = contentEdit.getEditableText().toString();

        RequestParams params = new RequestParams();
        params.put("content", content);

        if (!AppHelper.isEmptyValue(locationName)) {
            params.put("location", locationName);
        }

        Location location = BBWinkApp.getLocationService().currentLocation();
        if (location != null) {
            // lx carries the longitude and ly the latitude, both as decimal strings.
            params.add("lx", Double.valueOf(location.getLongitude()).toString());
            params.add("ly", Double.valueOf(location.getLatitude()).toString());
        }

        List<String> selectedImages = getSelectedImages();
        if (selectedImages.size() > 0) {
            List<String> imageNames = new ArrayList<>();
            for (int i = 0; i < selectedImages.size(); i++) {
                String image = selectedImages.get(i);
                File imageFile = new File(image);
                FileUtils.compressImage(imageFile);

                // Parts are named by position, moment_image0, moment_image1 and so on. The "photo"
                // field lists those names joined by commas, so two images give
                // "moment_image0,moment_image1". A file that fails to attach is logged, the user
                // is told, and nothing is posted.
                String imageName = "moment_image" + i;
                imageNames.add(imageName);

                try {
                    params.put(imageName, imageFile);
                } catch (IOException e) {
                    Log.e("CreateMoment", "Load moment image file failed.", e);
                    ToastUtils.show(R.string.post_moment_error);
                    return;
                }
            }

            params.put("photo", StringUtils.toStringBuilder(imageNames, ",").toString());
        }

        ApiClient.getInstance().postWithContext(this, "moment/post", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                ToastUtils.show(R.string.post_moment_success);
                finishWithResult(true);
                finish();
            }

            @Override
            public void onError(JSONObject response) {
                showErrorResource("CreateMoment", R.string.post_moment_error, response);
                finishWithResult(false);
            }
        });
    }

    private void setupToolbar2() {
        toolbarId = R.id.main_toolbar;
        menuResId = R.menu.m_send;
        titleViewId = R.id.toolbar_title;

        // The navigation button set below closes the screen through finishActivity, the same path
        // as the send-less back action.
        initToolbarTitleRes(R.string.new_post);

        Toolbar toolbarView = findViewById(R.id.main_toolbar);
        toolbarView.setNavigationIcon(2131230987);
        toolbarView.setNavigationOnClickListener((View.OnClickListener) v -> onNavigationClick(v));
    }

    /**
     * A name is built only when the address has a locality and also a feature name or a
     * thoroughfare. Otherwise locationName becomes empty, and postMoment then leaves location out.
     * The feature name takes precedence, so feature "Main Cafe" with locality "Springfield" gives
     * "Main Cafe, Springfield". A null address also clears the label.
     */
    private void showAddress(Address address) {
        if (address == null || (AppHelper.isEmptyValue(address.getThoroughfare()) && AppHelper.isEmptyValue(address.getFeatureName())) ||
                AppHelper.isEmptyValue(address.getLocality())) {
            locationName = "";
        } else {

            String streetName = AppHelper.isEmptyValue(address.getFeatureName()) ? address.getThoroughfare() : address.getFeatureName();
            locationName = streetName + ", " + address.getLocality();
        }

        locationText.setText(locationName);
    }

    private void showPhotoOptions() {
        // Whichever option is tapped, the sheet hands the tap back to onPhotoOptionClick.
        BottomDialogBuilder.create(this, R.layout.p_photo_options, (baseDialog, v) -> onPhotoOptionClick(baseDialog, v), true).show();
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
    public void afterTextChanged(Editable text) {
        // Shows how many characters remain out of 512; for example, 500 typed characters display
        // "12".
        wordCountText.setText("" + (512 - contentEdit.getText().length()));
    }

    @Override
    public void onAddresses(List<Address> addresses) {
        // Only the first address is used. When AppHelper.isEmptyValue reports the list empty, the
        // current address and label are kept.
        if (!AppHelper.isEmptyValue(addresses)) {
            currentAddress = addresses.get(0);
            showAddress(currentAddress);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the picker first, which can deliver a picked image to photoCallback
        // and from there to addImage. The checks below then handle this screen's own request
        // codes.
        photoPicker.onActivityResult(this, requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // 5002 matches the BlogLocActivity launch in onClick; the chosen Address returns in
            // the "result" extra and replaces currentAddress and the label.
            if (requestCode == 5002) {
                Address address = data.getParcelableExtra("result");

                currentAddress = address;
                showAddress(address);
            } else if (requestCode == 4002) {
                ArrayList<String> deletedImages = (ArrayList<String>) data.getSerializableExtra("result");
                if (!AppHelper.isEmptyValue(deletedImages)) {
                    for (String deleted : deletedImages) {
                        imagePaths.remove(deleted);
                    }
                    if (!imagePaths.contains("ready_upload")) {
                        imagePaths.add("ready_upload");
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.moment_create_location_frame) {
            Intent addressIntent = new Intent(this, BlogLocActivity.class);
            // The current address, possibly null, goes to the picker screen as "value"; the chosen
            // one comes back in onActivityResult under 5002.
            addressIntent.putExtra("value", currentAddress);

            launchIntentForResult(addressIntent, 5002, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_create_blog);

        // The placeholder must be in the list before initViews attaches the adapter, so the first
        // layout shows only the add cell.
        imagePaths.add("ready_upload");
        photoPicker.setCropEnabled(false);

        setupToolbar2();
        registerEventBus();

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            // Send is consumed even when validation fails, so the item is never passed on to the
            // superclass.
            if (validateContent()) {
                postMoment();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding lets EasyPermissions run the @AfterPermissionGranted methods selectPhoto or
        // takePhoto once their request code (1006 or 1001) is fully granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Reads imagePaths directly, so any change to the list must be followed by
     * notifyDataSetChanged. Each cell's tag is its position, which onClick uses to find the tapped
     * path.
     */
    private class PhotoGridAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return imagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new 90dp square view is built on every call; convertView is never reused.
            ImageView pictureView = new ImageView(PostBlogActivity.this);
            int p = AppHelper.convertDpToPx(PostBlogActivity.this, 90.0F);
            pictureView.setLayoutParams(new RelativeLayout.LayoutParams(p, p));

            pictureView.setOnClickListener(this);
            pictureView.setTag(position);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Transition names photo#0, photo#1 and so on follow grid position; they are set
                // only on API 21 and above, where the call exists.
                pictureView.setTransitionName("photo#" + position);
            }

            String imagePath = imagePaths.get(position);

            if ("ready_upload".equals(imagePath)) {
                pictureView.setImageResource(R.drawable.add_upload);
                pictureView.setBackgroundResource(R.drawable.bg_dotted_line);
                pictureView.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoaderHelper.displayFaded(PostBlogActivity.this, FileUtils2.toFileUri(imagePath), pictureView, AppHelper.convertDpToPx(PostBlogActivity.this, 4.0F), R.drawable.empty_img, true);
            }

            return pictureView;
        }

        @Override
        public void onClick(View v) {
            selectedIndex = (int) v.getTag();

            String selectedImage = imagePaths.get(selectedIndex);
            // The add cell starts the permission flow. Any image cell opens the gallery at the
            // tapped position, passing the first N grid children as views, where N is the number
            // of real images. This matches because images always come before the placeholder.
            if ("ready_upload".equals(selectedImage)) {
                requestPhotoPermissions();
            } else {
                ArrayList<View> childViews = new ArrayList<>();
                ArrayList<String> selectedImages = getSelectedImages();
                for (int i = 0; i < selectedImages.size(); i++) {
                    View childView = imageGrid.getChildAt(i);
                    childViews.add(childView);
                }

                AppHelper.openImageGallery(PostBlogActivity.this, UserProfileManager.getInstance().getUserInfo().getId(), selectedIndex, childViews, selectedImages, 1, true);
            }
        }
    }

    /**
     * Turns each URI the picker reports into a file path through FilePathResolver and adds it to
     * the grid through addImage.
     */
    private class PhotoResultCallback extends ImagePickCallback {

        @Override
        public void onImagePicked(Uri imageUri) {
            String filePath = FilePathResolver.getPath(PostBlogActivity.this, imageUri);
            addImage(filePath);
        }
    }
}
