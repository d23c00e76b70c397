/*
 * Shows the current user's public photos in a grid of at least six slots, where an empty string
 * stands for a free slot that renders as an add-photo button. Tapping a free slot starts a
 * permission step; when everything is granted, a bottom sheet of options opens, and its views
 * route back through onClick to a gallery pick or a camera capture. The picked image path is
 * uploaded, and a delete icon on a filled slot sends a removal request. Only on server success
 * does updatePhotoList change photoList and the profile's public photo list together, save that
 * list and redraw the grid.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.RemovableImageView;
import com.altavel.dating.bbw.wink.presentation.view.dialog.BottomDialogBuilder;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.DeleteOptionsCallback;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.FileUtils;
import com.altavel.dating.bbw.wink.tool.LogUtils;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.altavel.dating.bbw.wink.image.ImagePickCallback;
import com.altavel.dating.bbw.wink.image.ImagePicker;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import com.altavel.dating.bbw.wink.tool.ToastUtils;
/**
 * Profile album activity.
 */

public class UserAlbumActivity extends ToolbarActivity implements View.OnClickListener {
	private GridView gridView;
	private GridAdapter adapter;
	private LinkedList<String> photoList = new LinkedList<String>(); // photo names; an empty string marks a free slot
	private ImagePicker photoPicker = new ImagePicker();
	private ImagePickHandler pickHandler = new ImagePickHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_user_album);
		toolbarId = R.id.main_toolbar;
		titleViewId = R.id.toolbar_title;
		initToolbarTitleRes(R.string.my_photo_albums);

		// With cropping off, a picked image goes straight to the upload path with no crop step in
		// between.
		photoPicker.setCropEnabled(false);

		loadPhotoGrid();
	}

	private void loadPhotoGrid() {
		gridView = (GridView) findViewById(R.id.profile_album_grid);
		// The list is cleared first so that calling this again does not stack a second copy of the
		// photos. With four stored photos, the loop below adds two empty strings to make six. With
		// seven or more, the loop adds nothing and no free slot is shown.
		photoList.clear();
		photoList.addAll(UserProfileManager.getInstance().getUserInfo()
				.getPublicPhotoList());
		// pad with empty slots up to six
		for (int i = photoList.size(); i < 6; i++) {
			photoList.add("");
		}

		adapter = new GridAdapter();
		gridView.setAdapter(adapter);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the result on to EasyPermissions, which runs the @AfterPermissionGranted methods
		// below when their request code is granted.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	private void requestPhotoPermissions() {
		// Checking permissions.
		String[] permissions = {"android.permission.READ_MEDIA_IMAGES", "android.permission.CAMERA"};
		XXPermissions.with(this).permission(
				permissions).request(new OnPermissionCallback() {
			@Override
			public void onDenied(List<String> permissionsDenied, boolean isPermanentlyDenied) {
				// The hint is shown only when the denial is flagged as permanent. An ordinary
				// denial does nothing, and the user can tap the slot again.
				if (isPermanentlyDenied) {
					AppHelper.showOptionsDialog(permissionsDenied, "Photos and Camera");
				}
			}

			@Override
			public void onGranted(List<String> permissionsGranted, boolean isAllGranted) {
				// The options sheet opens only when every requested permission is granted. A
				// partial grant leaves the screen unchanged.
				if (isAllGranted) {
					showPhotoOptions();
				}
			}
		});
	}

	/**
	 * Sends the photo name under delete_common_album together with the current user id. Local
	 * state changes only in onSuccess2, so a failed request leaves the grid and the stored list as
	 * they were.
	 */
	private void deletePhoto(final String photo) {
		RequestParams params = new RequestParams();
		params.put("uid", UserProfileManager.getInstance()
				.getUserInfo().getId());
		params.put("delete_common_album", photo);
		ApiClient.getInstance().postWithContext(this, "base/profile",
				params, new ApiClient.ApiCallback() {

					@Override
					public void onSuccess2(JSONObject response) {
						updatePhotoList(photo, false);
					}

					@Override
					public void onError(JSONObject response) {
						showErrorResponse("ProfileAlbum", "Remove photo failed", response);
					}
				});
	}

	private void showPhotoOptions() {
		BottomDialogBuilder
				.create(this, R.layout.p_photo_options,
						new DeleteOptionsCallback() {

							@Override
							public void onOptionClick(
									BaseDialog dialog, View view) {
								// The sheet is dismissed before the tapped view is forwarded to
								// onClick, which dispatches on the view id.
								dialog.dismiss();
								onClick(view);
							}
						}, true).show();
	}

	@AfterPermissionGranted(1001)
	private void takePhoto() {
		photoPicker.takePhoto(this, pickHandler);
	}

	@AfterPermissionGranted(1006)
	private void selectPhoto() {
		photoPicker.pickImage(this, pickHandler);
	}

	/**
	 * For an add, the name takes the first empty slot and is appended to the profile list. If
	 * there is no empty slot, neither list changes, but the save and the redraw still run. For a
	 * removal, the name is dropped and an empty slot is appended at the end. For example,
	 * [a,b,c,"","",""] minus b gives [a,c,"","","",""].
	 */
	private void updatePhotoList(String photo, boolean added) {
		if (added) {
			for (int i = 0; i < photoList.size(); i++) {
				if ("".equals(photoList.get(i))) {
					photoList.set(i, photo);
					UserProfileManager.getInstance().getUserInfo()
							.addPublicPhoto(photo);
					break;
				}
			}
		} else {
			photoList.remove(photo);
			// Padding happens only below six, so a list that held seven names shrinks to six
			// without gaining an empty slot.
			if (photoList.size() < 6) {
				photoList.offer("");
			}
			UserProfileManager.getInstance().getUserInfo().getPublicPhotoList()
					.remove(photo);
		}

		ProfileHelper.savePublicPhotos(UserProfileManager.getInstance()
				.getUserInfo().getPublicPhotoList());
		adapter.notifyDataSetChanged();
	}

	private void uploadPhoto(final String photoUrl) {
		// A null path shows a toast and returns before any request is built.
		if (photoUrl == null) {
			ToastUtils.show(R.string.upload_image_inaccessible);
			return;
		}

		RequestParams params = new RequestParams();
		params.put("type", 2);
		Log.i("ProfileAlbum", "image file path:" + photoUrl);

		// The photo field holds the name of the part that carries the file.
		params.put("photo", "photo_file");
		File imageFile = new File(photoUrl);
		// Both steps run on the file before it is attached, so the upload carries whatever they
		// leave at that path.
		FileUtils.rotateImageFileByExif(imageFile);
		FileUtils.compressImage(imageFile);
		try {
			params.put("photo_file", imageFile);
		} catch (IOException e) {
			// When attaching fails, the error is logged, the user is told and nothing is sent.
			Log.e("ProfileAlbum", "Load image file failed.", e);
			ToastUtils.show(R.string.upload_image_inaccessible);
			return;
		}

		ApiClient.getInstance().postWithContext(this, "base/upload_img",
				params, new ApiClient.ApiCallback() {
					@Override
					public void onSuccess2(JSONObject response) {
						// optString gives an empty string when the key is absent. That value goes
						// on to fill the first free slot.
						String photo = response.optString("photo");
						updatePhotoList(photo, true);
					}

					@Override
					public void onError(JSONObject response) {
						LogUtils.logError("ProfileAlbum",
								R.string.photo_upload_error, response);
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every activity result goes to the picker, which was handed pickHandler when the capture
		// or gallery pick began.
		photoPicker.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onBeforeBack() {
		// RESULT_OK is set on every back navigation, whether or not the photos changed.
		setResult(RESULT_OK);
	}

	/**
	 * Builds one cell per photoList entry and creates a new view on each call, so convertView is
	 * never reused.
	 */
	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public Object getItem(int position) {
			return photoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String photo = (String) getItem(position);
			RemovableImageView imageView = new RemovableImageView(
					UserAlbumActivity.this);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(
					getItemSize(), getItemSize()));
			imageView.getContentImageView().setScaleType(
					ImageView.ScaleType.CENTER_CROP);
			// An empty slot gets the add image, opens the permission step when tapped, and hides
			// the delete icon. A named slot loads its image from a URL built from the name and the
			// current user id, and its delete icon removes that name.
			if ("".equals(photo)) {
				imageView
						.setImageResource(R.drawable.btn_add_photo_my_album_unpressed);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestPhotoPermissions();
					}
				});
				imageView.hideDeleteIcon();
			} else {
				imageView.setImageUri(ImageUrls.getImageUrl(photo,
						1, UserProfileManager
								.getInstance().getUserInfo().getId()));
				imageView.setDeleteIconClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deletePhoto(photo);
					}
				});
			}

			return imageView;
		}

		// three columns with two 10dp gaps
		private int getItemSize() {
			// For example, on a 1080px-wide screen where 10dp is 30px, (1080 - 60) / 3 gives 340px
			// per side. Integer division drops any remainder.
			return (LogUtils.getScreenWidth(UserAlbumActivity.this) - AppHelper
					.convertDpToPx(UserAlbumActivity.this, 10.0F) * 2) / 3;
		}

	}

	private class ImagePickHandler extends ImagePickCallback {

		@Override
		public void onImagePicked(Uri imageUri) {
			// Turns the picked Uri into a path through resolveFilePath. A null result reaches the
			// toast branch in uploadPhoto.
			String imageUrl = ImageUrls.resolveFilePath(
					UserAlbumActivity.this, imageUri, "upload_img.jpg");
			uploadPhoto(imageUrl);
		}

	}

	@Override
	public void onClick(View view) {
		// Handles only the two option views from the bottom sheet. Any other id is ignored.
		switch (view.getId()) {
		case R.id.photo_options_choose:
			selectPhoto();
			break;
		case R.id.photo_options_take:
			takePhoto();
			break;
		default:
			break;
		}
	}
}
