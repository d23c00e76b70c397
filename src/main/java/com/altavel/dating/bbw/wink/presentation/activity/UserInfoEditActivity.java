/*
 * An Android screen for editing the signed-in user's profile. It clones the shared profile from
 * UserProfileManager into `user`, shows each field in a row, and opens a sub-editor activity for
 * each row under a request code; onActivityResult writes the returned value back into the clone.
 * The photo tab holds two grids, public and private, each backed by a list padded with "" to at
 * least six slots. Uploads and deletes go to the server first, then update both the local lists
 * and the shared profile. EventBus events (picked file, delete, reopen picker, permission request,
 * birthday) drive the photo and birthday flows. The avatarMode and privatePhotoMode flags are set
 * by click handlers before the picker or action dialog opens, and they decide where the result
 * lands.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.BodyHolder;
import com.altavel.dating.bbw.wink.data.CountHolder;
import com.altavel.dating.bbw.wink.data.IndexedText;
import com.altavel.dating.bbw.wink.data.NameHolder;
import com.altavel.dating.bbw.wink.data.Null;
import com.altavel.dating.bbw.wink.dialog.FeedbackDialog;
import com.altavel.dating.bbw.wink.dialog.PhotoActionDialog;
import com.altavel.dating.bbw.wink.dialog.PhotoUploadDialog;
import com.altavel.dating.bbw.wink.dialog.SnapDialog;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.network.ApiClient.ApiCallback;
import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.picker.PickerHost;
import com.altavel.dating.bbw.wink.gallery.image.GlideImageEngine;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.RemovableImageView;
import com.altavel.dating.bbw.wink.presentation.view.WrappedLabelLayout;
import com.altavel.dating.bbw.wink.presentation.view.dialog.BottomDialogBuilder;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.FileTypeChecker;
import com.altavel.dating.bbw.wink.tool.FileUtils;
import com.altavel.dating.bbw.wink.tool.ImageClassifier;
import com.altavel.dating.bbw.wink.tool.LogUtils;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import com.altavel.dating.bbw.wink.tool.ToastUtils;
/**
 * Implements OnClickListener so that one onClick switch handles the row frames, the tabs and the
 * bottom-sheet option buttons that broadcastList forwards.
 */
public class UserInfoEditActivity extends ToolbarActivity implements OnClickListener {

	private RelativeLayout infoLayout, photoLayout, hobbyLayout;
	private TextView infoTab, photoTab, hobbyEmptyText;
	/**
	 * Read only in requestPhotoPermission: true passes mode 1 to the picker, false passes 9.
	 */
	private boolean singleSelect = true;
	private TextView aboutMyMatchText, bodyTypeText, eyeColorText, hairColorText, smokingText, drinkingText,
			educationText, occupationText, relationshipText, religionText;
	private ScrollView infoScroll, photoScroll;

	private WrappedLabelLayout hobbiesLayout;

	/**
	 * Backing list for the public grid; "" marks an empty slot, and slot 0 may hold the head image
	 * placed there by initPublicAlbum.
	 */
	private LinkedList<String> publicPhotos = new LinkedList<String>();
	/**
	 * Backing list for the private grid, padded with "" the same way as the public list.
	 */
	private LinkedList<String> privatePhotos = new LinkedList<String>();

	/**
	 * Set by every grid click handler before a picker or action dialog opens; onCrop reads it to
	 * pick the target album and to skip the classifier check, and onDelPhoto reads it to pick
	 * which album to delete from.
	 */
	private boolean privatePhotoMode = false;

	private PublicAlbumAdapter publicAdapter;
	private PrivateAlbumAdapter privateAdapter;

	private GridView publicAlbumGrid;
	private GridView privateAlbumGrid;

	private ImageView avatarView;
	private TextView nicknameText;

	private TextView birthdayText;
	private TextView ageText;
	private TextView genderText;
	private TextView locationText;
	private TextView heightText;
	private TextView weightText;
	private TextView ethnicityText;
	private View photoIndicator;
	private View infoIndicator;
	private TextView albumCountText;

	/**
	 * Working copy of the shared profile taken in onCreate; field edits stay here until
	 * saveProfile succeeds and replaces the shared profile with it.
	 */
	private UserInfo user;

	private TextView aboutMeText;

	/**
	 * True when the next picked image should become the head image and fill public slot 0; onCrop
	 * then calls uploadAvatar, and updatePublicPhoto writes to index 0 instead of the first empty
	 * slot.
	 */
	private boolean avatarMode = false;
	/**
	 * While this is non-empty according to AppHelper.isEmptyValue, the save menu action skips
	 * saveProfile.
	 */
	private String pendingHeadImage;

	/**
	 * Callback of the avatar options sheet: it dismisses the sheet first, then routes the tapped
	 * option view through onClick, where the photo_options ids are handled.
	 */
	private void broadcastList(BaseDialog dialog, View v) {

		dialog.dismiss();
		onClick(v);

	}

	/**
	 * Fills every row from the clone, so `user` must be set before this runs, as onCreate does.
	 * For enumerated fields, 0 or below means "not chosen": the row is left blank instead of
	 * looking up a name, and each frame registers this activity as its click listener.
	 */
	private void bindViews() {

		photoScroll = (ScrollView) findViewById(R.id.scroll_photo);
		infoScroll = (ScrollView) findViewById(R.id.scroll_info);
		photoLayout = (RelativeLayout) findViewById(R.id.re_photo);
		infoLayout = (RelativeLayout) findViewById(R.id.re_info);
		hobbyLayout = (RelativeLayout) findViewById(R.id.hobby);
		photoTab = (TextView) findViewById(R.id.photo);
		infoTab = (TextView) findViewById(R.id.info);
		hobbyEmptyText = (TextView) findViewById(R.id.profile_hob_text);
		infoIndicator = findViewById(R.id.info_view);
		photoIndicator = findViewById(R.id.photo_view);

		photoLayout.setOnClickListener(this);
		infoLayout.setOnClickListener(this);

		avatarView = (ImageView) findViewById(R.id.profile_edit_avatar);
		ImageLoaderHelper.displayPlain(this, ImageUrls.getImageUrl(user.getHeadImage(),
				1, user.getId()), avatarView, 2131231031, false);
		findViewById(R.id.profile_edit_avatar_frame).setOnClickListener(this);

		albumCountText = (TextView) findViewById(R.id.profile_edit_album_count);
		// The count is passed twice, once to choose the plural form and once as the format
		// argument; a list of 1 selects the singular form and a list of 3 the plural form with
		// "3".
		albumCountText.setText(getResources().getQuantityString(R.plurals.photos,
				user.getPublicPhotoList().size(), user.getPublicPhotoList().size()));
		findViewById(R.id.profile_edit_album_frame).setOnClickListener(this);

		aboutMeText = (TextView) findViewById(R.id.profile_edit_about_me);
		aboutMeText.setText(AppHelper.isEmptyValue(user.getAboutMe()) ?
				"" : user.getAboutMe());
		findViewById(R.id.profile_edit_about_me_frame).setOnClickListener(this);

		aboutMyMatchText = (TextView) findViewById(R.id.profile_edit_about_my_match);
		aboutMyMatchText.setText(AppHelper.isEmptyValue(user.getAboutMyMatch()) ?
				"" : user.getAboutMyMatch());
		findViewById(R.id.profile_edit_about_my_match_frame).setOnClickListener(this);

		findViewById(R.id.profile_edit_nick_frame).setOnClickListener(this);
		nicknameText = (TextView) findViewById(R.id.profile_edit_nickname);
		nicknameText.setText(user.getNickname());

		birthdayText = (TextView) findViewById(R.id.profile_edit_birthday_text);
		ageText = (TextView) findViewById(R.id.profile_edit_age_text);
		birthdayText.setText(user.getBirthday());
		// Age is derived from the birthday string each time, so it changes only when the birthday
		// does (here and in Profile).
		ageText.setText(ProfileHelper.calculateAge(user.getBirthday()) + "");
		findViewById(R.id.profile_edit_birthday_frame).setOnClickListener(this);

		genderText = (TextView) findViewById(R.id.profile_edit_gender_text);
		genderText.setText(ProfileHelper.genderName(user.getGender()));
		findViewById(R.id.profile_edit_gender_frame).setOnClickListener(this);

		locationText = (TextView) findViewById(R.id.profile_edit_location_text);
		locationText.setText(ProfileHelper.getFullLocation(user));
		findViewById(R.id.profile_edit_location_frame).setOnClickListener(this);

		heightText = (TextView) findViewById(R.id.profile_edit_height_text);
		weightText = (TextView) findViewById(R.id.profile_edit_weight_text);
		heightText.setText(ProfileHelper.heightText(user.getHeight()));
		weightText.setText(ProfileHelper.formatWeight(user.getWeight()));
		findViewById(R.id.profile_edit_height_frame).setOnClickListener(this);
		findViewById(R.id.profile_edit_weight_frame).setOnClickListener(this);

		relationshipText = (TextView) findViewById(R.id.profile_edit_relationship_text);
		// Same guard used for each enumerated row below: a value of 0 is shown as empty text
		// rather than passed to the name lookup.
		relationshipText.setText(user.getRelationship() > 0 ?
				ProfileHelper.relationshipName(user.getRelationship()) : "");
		findViewById(R.id.profile_edit_relationship_frame).setOnClickListener(this);

		ethnicityText = (TextView) findViewById(R.id.profile_edit_ethnicity_text);
		ethnicityText.setText(user.getEthnicity() > 0 ?
				ProfileHelper.ethnicityName(user.getEthnicity()) : "");
		findViewById(R.id.profile_edit_ethnicity_frame).setOnClickListener(this);

		occupationText = (TextView) findViewById(R.id.profile_edit_occupation_text);
		occupationText.setText(user.getOccupation() > 0 ?
				ProfileHelper.occupationName(user.getOccupation()) : "");
		findViewById(R.id.profile_edit_occupation_frame).setOnClickListener(this);

		educationText = (TextView) findViewById(R.id.profile_edit_education_text);
		educationText.setText(user.getEducation() > 0 ?
				ProfileHelper.educationName(user.getEducation()) : "");
		findViewById(R.id.profile_edit_education_frame).setOnClickListener(this);

		bodyTypeText = (TextView) findViewById(R.id.profile_edit_body_type_text);
		bodyTypeText.setText(user.getBodyType() > 0 ?
				ProfileHelper.bodyTypeName(user.getBodyType()) : "");
		findViewById(R.id.profile_edit_body_type_frame).setOnClickListener(this);

		eyeColorText = (TextView) findViewById(R.id.profile_edit_eye_color_text);
		eyeColorText.setText(user.getEyeColor() > 0 ?
				ProfileHelper.eyeColorName(user.getEyeColor()) : "");
		findViewById(R.id.profile_edit_eye_color_frame).setOnClickListener(this);

		hairColorText = (TextView) findViewById(R.id.profile_edit_hair_color_text);
		hairColorText.setText(user.getHairColor() > 0 ?
				ProfileHelper.hairColorName(user.getHairColor()) : "");
		findViewById(R.id.profile_edit_hair_color_frame).setOnClickListener(this);

		smokingText = (TextView) findViewById(R.id.profile_edit_smoking_text);
		smokingText.setText(user.getSmoking() > 0 ?
				ProfileHelper.smokingName(user.getSmoking()) : "");
		findViewById(R.id.profile_edit_smoking_frame).setOnClickListener(this);

		drinkingText = (TextView) findViewById(R.id.profile_edit_drinking_text);
		drinkingText.setText(user.getDrinking() > 0 ?
				ProfileHelper.drinkingName(user.getDrinking()) : "");
		findViewById(R.id.profile_edit_drinking_frame).setOnClickListener(this);

		religionText = (TextView) findViewById(R.id.profile_edit_religion_text);
		religionText.setText(user.getReligion() > 0 ?
				ProfileHelper.religionName(user.getReligion()) : "");
		findViewById(R.id.profile_edit_religion_frame).setOnClickListener(this);

		hobbiesLayout = (WrappedLabelLayout) findViewById(R.id.profile_edit_hobbies_values);
		// The hobby row appears only when the stored value maps to at least one name, otherwise
		// the placeholder text shows; onActivityResult repeats this for request 2003.
		if ((ProfileHelper.getHobbyNames(user.getHobby())).length > 0) {
			hobbyLayout.setVisibility(View.VISIBLE);
			hobbyEmptyText.setVisibility(View.GONE);
			hobbiesLayout.setStaticLabels(ProfileHelper.getHobbyNames(user.getHobby()));
		} else {
			hobbyLayout.setVisibility(View.GONE);
			hobbyEmptyText.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.profile_edit_hobbies_frame).setOnClickListener(this);

	}

	/**
	 * Validates the nickname only if it differs from the saved shared profile's nickname, so an
	 * unchanged nickname passes even if it would fail the pattern. A changed value must be
	 * non-blank after trimming and match only letters, underscore, hyphen and whitespace. For
	 * example, "Ann-Marie" passes, "Ann2" shows the format error, and "   " shows the empty error.
	 * Each failure shows a message and returns false.
	 */
	private boolean validateNickname() {

		if (!UserProfileManager.getInstance().getUserInfo().getNickname().equals(nicknameText.getText().toString())) {
			if (nicknameText.getText().toString().trim().isEmpty()) {
				Dialogs.showMessageRes(this, R.string.nickname_empty);
				return false;
			} else if (!nicknameText.getText().toString().matches("[A-Za-z_\\-\\s]+")) {
				Dialogs.showMessageRes(this, R.string.nickname_format_error);
				return false;
			}
		}
		return true;
	}

	/**
	 * Styles one tab: the active tab gets dark bold text and a green indicator, the inactive tab
	 * gray regular text and a light indicator. onClick always calls it in pairs so that one tab is
	 * active and one is not.
	 */
	private void setTabState(TextView tab, View indicator, boolean active) {

		tab.setTextColor(getResources().getColor(active ?
				R.color.f1a1a1a : R.color.gray_666666));
		tab.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		indicator.setBackgroundResource(active ?
				R.color.green : R.color.f5f5);

	}

	/**
	 * Builds a new PhotoActionDialog on each call and shows it cancelable by back press and
	 * outside touch. actionType 1 is used for public slot 0 and 2 for every other photo.
	 */
	private void showPhotoActionDialog(int actionType, String url) {

		Dialog dialog = new PhotoActionDialog(this, actionType, url);

		if (dialog.isShowing()) {
			dialog.dismiss();

		} else {

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

		}

	}

	/**
	 * Shown by onCrop when ImageClassifier flags a picture meant for the public album; the upload
	 * stops there.
	 */
	private void showPermissionDialog() {
		Dialog dialog = new FeedbackDialog(this);

		if (dialog.isShowing()) {
			dialog.dismiss();

		} else {

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

		}

	}

	/**
	 * Shows the upload picker dialog; every caller in this class passes type 1.
	 */
	private void showPickerDialog(int type) {
		Dialog dialog = new PhotoUploadDialog(this, type);

		if (dialog.isShowing()) {
			dialog.dismiss();

		} else {

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

		}

	}

	/**
	 * Shown by onCrop when FileTypeChecker rejects the picked file, in place of uploading it.
	 */
	private void showCameraPermissionDialog() {
		Dialog dialog = new SnapDialog(this);

		if (dialog.isShowing()) {
			dialog.dismiss();

		} else {

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

		}

	}

	/**
	 * Builds the public grid from the shared profile rather than the clone. The head image goes
	 * first unless it is empty or already in the public list, then the public list is appended,
	 * then the list is padded to six. With head "a" and list [b,c] the result is [a,b,c,"","",""];
	 * with head "b" and the same list it is [b,c,"","","",""].
	 */
	private void initPublicAlbum() {

		publicAlbumGrid = (GridView) findViewById(R.id.profile_album_grid);

		publicPhotos.clear();
		if (!AppHelper.isEmptyValue(UserProfileManager.getInstance().getUserInfo().getHeadImage())
				&& !UserProfileManager.getInstance().getUserInfo().getPublicPhotoList().contains(
						UserProfileManager.getInstance().getUserInfo().getHeadImage())) {
			publicPhotos.add(UserProfileManager.getInstance().getUserInfo().getHeadImage());
		}

		publicPhotos.addAll(UserProfileManager.getInstance().getUserInfo().getPublicPhotoList());

		// Does nothing when the list already has six or more entries, so longer lists are kept
		// whole and the grid shows all of them.
		for (int i = publicPhotos.size(); i < 6; i++) {
			publicPhotos.add("");
		}

		publicAdapter = new PublicAlbumAdapter();
		publicAlbumGrid.setAdapter(publicAdapter);

	}

	/**
	 * Same padding as the public album, but the head image is never included.
	 */
	private void initPrivateAlbum() {

		privateAlbumGrid = (GridView) findViewById(R.id.private_album_grid);

		privatePhotos.clear();
		privatePhotos.addAll(UserProfileManager.getInstance().getUserInfo().getPrivatePhotoList());

		for (int i = privatePhotos.size(); i < 6; i++) {
			privatePhotos.add("");
		}

		privateAdapter = new PrivateAlbumAdapter();
		privateAlbumGrid.setAdapter(privateAdapter);

	}

	/**
	 * Asks for media-image read and camera permission through XXPermissions before opening the
	 * picker.
	 */
	private void requestPhotoPermission() {

		String[] permissions = { "android.permission.READ_MEDIA_IMAGES", "android.permission.CAMERA" };

		XXPermissions.with(this).permission(permissions)
				.request(new OnPermissionCallback() {
					@Override
					public void onDenied(List<String> permissions, boolean never) {
						// Only a permanent denial shows the options dialog; an ordinary denial
						// returns silently, and the user can tap again.
						if (never) {
							AppHelper.showOptionsDialog(permissions, "Photos and Camera");
						}
					}

					@Override
					public void onGranted(List<String> permissions, boolean granted) {
						// Opens the picker only when all requested permissions were granted, so a
						// partial grant does nothing.
						if (granted) {
							PickerHost.of(UserInfoEditActivity.this)
									.createSelector()
									.setImageLoader(new GlideImageEngine())
									.enablePreview()
									.enableCamera()
									.setCropWidth(252)
									.setCropHeight(336)
									.setTag("com.altavel.dating.bbw.wink.imagePicker.provider")
									.setMode(singleSelect ? 1 : 9)
									.start(506);
						}
					}
				});
	}

	/**
	 * Asks the server to remove a photo: the value sent is the photo string as stored in the
	 * lists, and the key depends on the album. Only on success are the local list and the shared
	 * profile updated through update*Photo with isAdd false. On error the message is shown and
	 * nothing local changes.
	 */
	private void deletePhoto(final String id, final boolean isPrivate) {

		RequestParams params = new RequestParams();

		params.put("uid", UserProfileManager.getInstance().getUserInfo().getId());

		if (isPrivate) {
			params.put("delete_p_album", id);
		} else {
			params.put("delete_common_album", id);
		}

		ApiClient.getInstance()
				.postWithContext(this, "base/profile", params, new ApiCallback() {

					@Override
					public void onSuccess2(JSONObject response) {

						if (isPrivate) {
							updatePrivatePhoto(id, false);

						} else {
							updatePublicPhoto(id, false);
						}

					}

					@Override
					public void onError(JSONObject error) {
						showErrorResponse("UserInfoEditActivity", "Remove photo failed", error);
					}

				});

	}

	/**
	 * Built once by showAvatarOptions and reused on every later tap.
	 */
	private BaseDialog optionsDialog;

	private void showAvatarOptions() {
		if (optionsDialog == null) {
			optionsDialog = BottomDialogBuilder.create(this, R.layout.p_photo_options,
					(v, id) -> broadcastList(v, id), true);
		}
		optionsDialog.show();
	}

	/**
	 * Sends the new head image to the server after an avatar upload. On success it copies the
	 * shared photo lists into the clone and writes the head image into the shared profile, which
	 * until then only the clone and the preference store held.
	 */
	private void refreshPhotoLists() {

		RequestParams params = new RequestParams();
		params.put("uid", user.getId());
		params.put("headimg", user.getHeadImage());

		ApiClient.getInstance().postWithContext(this, "base/profile", params, new ApiCallback() {

			@Override
			public void onSuccess2(JSONObject response) {

				user.setPublicPhotoList(UserProfileManager.getInstance().getUserInfo().getPublicPhotoList());
				user.setPrivatePhotoList(UserProfileManager.getInstance().getUserInfo().getPrivatePhotoList());

				UserProfileManager.getInstance().getUserInfo().setHeadImage(user.getHeadImage());

			}

			@Override
			public void onError(JSONObject error) {
				Log.e("UserInfoEditActivity", "Update profile info failed" + error);
			}

		});

	}

	/**
	 * Updates the clone and stores the URL under "profile"/"headimg" in the preference store; the
	 * shared profile is updated later, by refreshPhotoLists.
	 */
	private void saveHeadImage(String url) {
		user.setHeadImage(url);
		BBWinkApp.getPreferenceStore().putString("profile", "headimg", url);
	}

	/**
	 * Keeps the public grid list and the shared profile's public list in step, then saves the
	 * shared list and redraws the grid.
	 */
	private void updatePublicPhoto(String url, boolean isAdd) {

		if (isAdd) {
			// An add outside avatar mode fills the first "" slot; if all slots are full, neither
			// the grid nor the shared list records the new URL.
			if (!avatarMode) {
				for (int i = 0; i < publicPhotos.size(); i++) {
					if ("".equals(publicPhotos.get(i))) {
						publicPhotos.set(i, url);

						UserProfileManager.getInstance().getUserInfo().addPublicPhoto(url);

						break;
					}
				}
			} else {
				// Avatar mode always overwrites slot 0, replacing whatever the grid showed there.
				publicPhotos.set(0, url);
				UserProfileManager.getInstance().getUserInfo().addPubHeadPhoto(url);
			}

		} else {
			// Removes the first matching entry and appends "" so the grid keeps six cells. For
			// example, [a,b,c,"","",""] minus b gives [a,c,"","",""], which is padded back to six;
			// a URL that is not present leaves the size at six and adds nothing.
			publicPhotos.remove(url);

			if (publicPhotos.size() < 6) {
				publicPhotos.offer("");
			}

			UserProfileManager.getInstance().getUserInfo().getPublicPhotoList().remove(url);
		}

		ProfileHelper.savePublicPhotos(UserProfileManager.getInstance().getUserInfo().getPublicPhotoList());
		publicAdapter.notifyDataSetChanged();

	}

	/**
	 * Private counterpart of updatePublicPhoto, with no avatar case: an add fills the first empty
	 * slot, and a remove drops the URL and pads back to six.
	 */
	private void updatePrivatePhoto(String url, boolean isAdd) {

		if (isAdd) {
			for (int i = 0; i < privatePhotos.size(); i++) {
				if ("".equals(privatePhotos.get(i))) {
					privatePhotos.set(i, url);

					UserProfileManager.getInstance().getUserInfo().addPrivatePhoto(url);

					break;
				}
			}

		} else {
			privatePhotos.remove(url);

			if (privatePhotos.size() < 6) {
				privatePhotos.offer("");
			}

			UserProfileManager.getInstance().getUserInfo().getPrivatePhotoList().remove(url);
		}

		ProfileHelper.savePrivatePhotos(UserProfileManager.getInstance().getUserInfo().getPrivatePhotoList());
		privateAdapter.notifyDataSetChanged();

	}

	/**
	 * Public grid cells: a new RemovableImageView is created for each position, and its look and
	 * click action depend on whether the slot is empty and whether it is slot 0.
	 */
	private class PublicAlbumAdapter extends BaseAdapter {

		/**
		 * Three columns across the screen width minus twice 10dp. For example, a 1080 px screen at
		 * 3× density loses 2 × 30 px, and (1080 − 60) / 3 gives 340 px per cell.
		 */
		private int itemWidth() {
			return (LogUtils.getScreenWidth(UserInfoEditActivity.this) -
					AppHelper.convertDpToPx(UserInfoEditActivity.this, 10.0F) * 2) / 3;
		}

		@Override
		public int getCount() {
			return publicPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return publicPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final String item = (String) getItem(position);
			RemovableImageView view = new RemovableImageView(UserInfoEditActivity.this);

			// Height is 1.33 × width truncated to int: for 340 px that is 452.2, so 452, close to
			// the 3:4 crop.
			LinearLayout.LayoutParams imageView_layout = new LinearLayout.LayoutParams(itemWidth(), (int) (itemWidth() * 1.33));
			view.setLayoutParams(imageView_layout);
			view.getContentImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

			if ("".equals(item)) {
				// An empty slot 0 shows the edit badge and a placeholder chosen by gender (1 gives
				// the female drawable, any other value the male one); other empty slots show the
				// add button.
				if (position == 0) {
					view.showDeleteIcon();
					view.setDeleteRes(R.mipmap.edit_pic);

					if (user.getGender() == 1) {
						view.setImageResource(R.mipmap.del_female);
					} else {
						view.setImageResource(R.mipmap.del_male);
					}
				} else {
					view.hideDeleteIcon();
					view.setImageResource(R.mipmap.add_photo_btn);
				}

				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Flags must be set before the picker opens, because onCrop reads them
						// when the picked file arrives; only slot 0 turns avatar mode on.
						privatePhotoMode = false;
						if (position == 0) {
							avatarMode = true;
						} else {
							avatarMode = false;
						}

						showPickerDialog(1);
					}
				});

				view.hidePriIcon();

			} else {
				view.showDeleteIcon();
				// A filled slot 0 is labeled as the main photo and gets the edit badge instead of
				// the delete badge.
				if (position == 0) {
					view.showMainText();
					view.setDeleteRes(R.mipmap.edit_pic);
				} else {
					view.setDeleteRes(R.mipmap.delete_pic);
				}
				view.hidePriIcon();
				view.setImageUri(ImageUrls.getImageUrl(item, 1, UserProfileManager.getInstance().getUserInfo().getId()));

				// The badge and the image both open the same action dialog; the flags set here
				// later route onDelPhoto or onCrop to the public album.
				view.setDeleteIconClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						privatePhotoMode = false;
						if (position == 0) {
							avatarMode = true;
							showPhotoActionDialog(1, item);
						} else {
							avatarMode = false;
							showPhotoActionDialog(2, item);
						}
					}
				});

				view.contentImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						privatePhotoMode = false;
						if (position == 0) {
							avatarMode = true;
							showPhotoActionDialog(1, item);
						} else {
							avatarMode = false;
							showPhotoActionDialog(2, item);
						}

					}
				});

			}

			return view;
		}
	}

	/**
	 * Private grid cells: every empty slot shows the private placeholder and opens the picker in
	 * private mode, and every filled slot shows the private and delete icons.
	 */
	private class PrivateAlbumAdapter extends BaseAdapter {

		private int itemWidth() {
			return (LogUtils.getScreenWidth(UserInfoEditActivity.this) -
					AppHelper.convertDpToPx(UserInfoEditActivity.this, 10.0F) * 2) / 3;
		}

		@Override
		public int getCount() {
			return privatePhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return privatePhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final String item = (String) getItem(position);

			RemovableImageView view = new RemovableImageView(UserInfoEditActivity.this);
			LinearLayout.LayoutParams imageView_layout = new LinearLayout.LayoutParams(itemWidth(), (int) (itemWidth() * 1.33));
			view.setLayoutParams(imageView_layout);
			view.getContentImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

			if ("".equals(item)) {

				view.setImageResource(R.mipmap.pri_back);

				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						privatePhotoMode = true;
						avatarMode = false;
						showPickerDialog(1);
					}
				});

				view.hidePriIcon();
				view.hideDeleteIcon();

			} else {
				view.showPriIcon();
				view.showDeleteIcon();
				view.setDeleteRes(R.mipmap.delete_pic);
				view.setImageUri(ImageUrls.getImageUrl(item, 1, UserProfileManager.getInstance().getUserInfo().getId()));

				view.setDeleteIconClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Only privatePhotoMode is set here, so onDelPhoto sends a private-album
						// delete for this photo.
						privatePhotoMode = true;
						showPhotoActionDialog(2, item);
					}
				});

				view.contentImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						privatePhotoMode = true;
						showPhotoActionDialog(2, item);
					}
				});
			}

			return view;
		}
	}

	/**
	 * Posts the whole clone to "base/profile". Core fields are always sent; enumerated and numeric
	 * fields are sent only when above 0, so unset values are left out.
	 */
	private void saveProfile() {

		RequestParams params = new RequestParams();

		params.put("uid", user.getId());
		params.put("headimg", user.getHeadImage());
		params.put("about_me", user.getAboutMe());
		params.put("about_my_match", user.getAboutMyMatch());
		params.put("nickname", user.getNickname());
		params.put("birthday", user.getBirthday());
		params.put("gender", user.getGender());

		if (user.getHeight() > 0) {
			params.put("height", user.getHeight());
		}
		if (user.getWeight() > 0) {
			params.put("weight", user.getWeight());
		}
		if (user.getBodyType() > 0) {
			params.put("body_type", user.getBodyType());
		}
		if (user.getEthnicity() > 0) {
			params.put("ethnicity", user.getEthnicity());
		}
		if (user.getEyeColor() > 0) {
			params.put("eye_color", user.getEyeColor());
		}
		if (user.getHairColor() > 0) {
			params.put("hair_color", user.getHairColor());
		}
		if (user.getOccupation() > 0) {
			params.put("occupation", user.getOccupation());
		}
		if (user.getEducation() > 0) {
			params.put("education", user.getEducation());
		}
		if (user.getRelationship() > 0) {
			params.put("relationship_status", user.getRelationship());
		}
		if (user.getSmoking() > 0) {
			params.put("smoking", user.getSmoking());
		}
		if (user.getDrinking() > 0) {
			params.put("drinking", user.getDrinking());
		}
		if (user.getReligion() > 0) {
			params.put("religion", user.getReligion());
		}

		// The long is sent as its decimal text, so a value of 5 is sent as "5".
		params.put("hobby", Long.toString(user.getHobby()));

		Log.i("UserInfoEditActivity", "Update hobby to " + user.getHobby());

		// A missing location level is sent as "" rather than left out.
		params.put("country", user.getCountry() != null ? user.getCountry().id : "");
		params.put("state", user.getDistrict() != null ? user.getDistrict().id : "");
		params.put("city", user.getCity() != null ? user.getCity().id : "");

		ApiClient.getInstance()
				.postWithContext(this, "base/profile", params, new ApiCallback() {

					@Override
					public void onSuccess2(JSONObject response) {

						// Photo changes were written straight to the shared profile, so they are
						// copied into the clone before the clone replaces it; otherwise the older
						// lists held by the clone would overwrite them.
						user.setPublicPhotoList(UserProfileManager.getInstance().getUserInfo().getPublicPhotoList());
						user.setPrivatePhotoList(UserProfileManager.getInstance().getUserInfo().getPrivatePhotoList());

						UserProfileManager.getInstance().setUserInfo(user);

						ToastUtils.show(R.string.profile_saved);

						setResult(RESULT_OK);
						// Finishes only on success; on error the message is shown and the screen
						// stays open with its edits.
						finishActivity();
					}

					@Override
					public void onError(JSONObject error) {
						showErrorResponse("UserInfoEditActivity", "Update profile info failed", error);
					}

				});
	}

	/**
	 * Uploads a picked file as the new avatar (type 1). The file is compressed in place before it
	 * is attached, and a failure to attach it shows a toast and sends nothing.
	 */
	private void uploadAvatar(String fileName) {

		RequestParams params = new RequestParams();
		params.put("type", 1);
		params.put("photo", "photo_file");

		File photo = new File(fileName);
		FileUtils.compressImage(photo);
		try {
			params.put("photo_file", photo);
		} catch (IOException e) {
			Log.e("UserInfoEditActivity", "Load image file failed.", e);
			ToastUtils.show(R.string.upload_image_inaccessible);
			return;
		}

		ApiClient.getInstance()
				.postWithContext(this, "base/upload_img", params, new ApiCallback() {

					@Override
					public void onSuccess2(JSONObject response) {

						// optString returns "" when the response has no "photo" key.
						String url = response.optString("photo");

						saveHeadImage(url);
						user.setNickname(nicknameText.getText().toString().trim());
						// avatarMode is still set at this point, so the URL replaces public slot
						// 0; refreshPhotoLists then tells the server about the new head image.
						updatePublicPhoto(url, true);
						refreshPhotoLists();
					}

					@Override
					public void onError(JSONObject error) {
						LogUtils.logError("UserInfoEditActivity", R.string.photo_upload_error, error);
					}

				});

	}

	/**
	 * Uploads a picked file to the public (type 2) or private (type 6) album. A null path stops
	 * with a toast before any request is built.
	 */
	private void uploadPhoto(String fileName, final boolean isPrivate) {

		if (fileName == null) {
			ToastUtils.show(R.string.upload_image_inaccessible);
			return;
		}
		RequestParams params = new RequestParams();

		if (isPrivate) {
			params.put("type", 6);
		} else {
			params.put("type", 2);
		}

		Log.i("UserInfoEditActivity", "image file path:" + fileName);
		params.put("photo", "photo_file");

		File photo = new File(fileName);
		// Rotation by EXIF comes before compression, and both change the file in place before it
		// is attached.
		FileUtils.rotateImageFileByExif(photo);
		FileUtils.compressImage(photo);
		try {
			params.put("photo_file", photo);
		} catch (IOException e) {
			Log.e("UserInfoEditActivity", "Load image file failed.", e);
			ToastUtils.show(R.string.upload_image_inaccessible);
			return;
		}

		ApiClient.getInstance()
				.postWithContext(this, "base/upload_img", params, new ApiCallback() {

					@Override
					public void onSuccess2(JSONObject response) {

						String url = response.optString("photo");

						if (isPrivate) {
							updatePrivatePhoto(url, true);
						} else {
							updatePublicPhoto(url, true);
						}

					}

					@Override
					public void onError(JSONObject error) {
						LogUtils.logError("UserInfoEditActivity", R.string.photo_upload_error, error);
					}

				});

	}

	/**
	 * The birthday row starts BirthActivity without a request code, so onActivityResult has no
	 * birthday case; this handler applies an IndexedText with index 1 as the new birthday and
	 * recomputes the age.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void Profile(IndexedText event) {

		if (event.index == 1) {
			user.setBirthday(event.text);
			birthdayText.setText(event.text);
			ageText.setText(ProfileHelper.calculateAge(event.text) + "");
		}

	}

	/**
	 * Applies a sub-editor's result to the clone and its row; results other than RESULT_OK are
	 * ignored, and each case's code matches the launch in onClick.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			switch (requestCode) {
				case 2000:
					String nickname = data.getStringExtra("text");
					user.setNickname(nickname);
					nicknameText.setText(nickname);
					break;
				case 1:
					// Selection extras are shifted by one before storing: an extra of 0 (or a
					// missing extra) becomes 1, so any returned choice passes the above-zero
					// checks in bindViews and saveProfile.
					user.setGender(data.getIntExtra("gender", 0) + 1);
					genderText.setText(ProfileHelper.genderName(user.getGender()));
					break;
				case 2:
					user.setBodyType(data.getIntExtra("body_type", 0) + 1);
					bodyTypeText.setText(ProfileHelper.bodyTypeName(user.getBodyType()));
					break;
				case 3:
					user.setEthnicity(data.getIntExtra("ethnicity", 0) + 1);
					ethnicityText.setText(ProfileHelper.ethnicityName(user.getEthnicity()));
					break;
				case 4:
					user.setEyeColor(data.getIntExtra("eye_color", 0) + 1);
					eyeColorText.setText(ProfileHelper.eyeColorName(user.getEyeColor()));
					break;
				case 5:
					user.setHairColor(data.getIntExtra("hair_color", 0) + 1);
					hairColorText.setText(ProfileHelper.hairColorName(user.getHairColor()));
					break;
				case 6:
					user.setOccupation(data.getIntExtra("occupation", 0) + 1);
					occupationText.setText(ProfileHelper.occupationName(user.getOccupation()));
					break;
				case 7:
					user.setEducation(data.getIntExtra("education", 0) + 1);
					educationText.setText(ProfileHelper.educationName(user.getEducation()));
					break;
				case 8:
					user.setRelationship(data.getIntExtra("relationship_status", 0) + 1);
					relationshipText.setText(ProfileHelper.relationshipName(user.getRelationship()));
					break;
				case 9:
					user.setSmoking(data.getIntExtra("smoking", 0) + 1);
					smokingText.setText(ProfileHelper.smokingName(user.getSmoking()));
					break;
				case 10:
					user.setDrinking(data.getIntExtra("drinking", 0) + 1);
					drinkingText.setText(ProfileHelper.drinkingName(user.getDrinking()));
					break;
				case 11:
					user.setReligion(data.getIntExtra("religion", 0) + 1);
					religionText.setText(ProfileHelper.religionName(user.getReligion()));
					break;
				case 2001:
					String aboutMe = data.getStringExtra("text");
					user.setAboutMe(aboutMe);
					aboutMeText.setText(aboutMe);
					break;
				case 2002:
					String aboutMyMatch = data.getStringExtra("text");
					user.setAboutMyMatch(aboutMyMatch);
					aboutMyMatchText.setText(aboutMyMatch);
					break;
				case 6006:
					// Height and weight are stored as returned, without the shift; a missing extra
					// gives 0, which saveProfile then leaves out.
					int height = data.getIntExtra("height", 0);
					user.setHeight(height);
					heightText.setText(ProfileHelper.heightText(user.getHeight()));
					break;
				case 6007:
					int weight = data.getIntExtra("weight", 0);
					user.setWeight(weight);
					weightText.setText(ProfileHelper.formatWeight(user.getWeight()));
					break;
				case 5002:
					// Any of the three levels may come back null; getFullLocation and saveProfile
					// receive them as stored.
					user.setCountry((LocationNode) data.getSerializableExtra("country"));
					user.setDistrict((LocationNode) data.getSerializableExtra("state"));
					user.setCity((LocationNode) data.getSerializableExtra("city"));
					locationText.setText(ProfileHelper.getFullLocation(user));
					break;
				case 2003:
					user.setHobby(data.getLongExtra("hobby", 0));
					if ((ProfileHelper.getHobbyNames(user.getHobby())).length > 0) {
						hobbyLayout.setVisibility(View.VISIBLE);
						hobbyEmptyText.setVisibility(View.GONE);
						hobbiesLayout.setStaticLabels(ProfileHelper.getHobbyNames(user.getHobby()));
					} else {
						hobbyLayout.setVisibility(View.GONE);
						hobbyEmptyText.setVisibility(View.VISIBLE);
					}
					break;
				case 2007:
					// The count is read from the shared profile, not the clone, because the album
					// screen's changes are not copied into the clone here.
					int count = UserProfileManager.getInstance().getUserInfo().getPublicPhotoList().size();
					albumCountText.setText(getResources().getQuantityString(R.plurals.photos,
							count, count));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Central click dispatch. Tab frames switch the visible scroll view, the avatar frame opens
	 * the options sheet, and each row frame launches its editor with the clone's current value
	 * under the request code that onActivityResult handles.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.re_photo:
				setTabState(photoTab, photoIndicator, true);
				setTabState(infoTab, infoIndicator, false);
				photoScroll.setVisibility(View.VISIBLE);
				infoScroll.setVisibility(View.GONE);
				break;
			case R.id.re_info:
				setTabState(photoTab, photoIndicator, false);
				setTabState(infoTab, infoIndicator, true);
				photoScroll.setVisibility(View.GONE);
				infoScroll.setVisibility(View.VISIBLE);
				break;
			case R.id.profile_edit_avatar_frame:
				showAvatarOptions();
				break;
			case R.id.photo_options_take:
			case R.id.photo_options_choose:
				// the avatar options sheet: both open the picker, which has its own camera cell
				avatarMode = true;
				privatePhotoMode = false;
				requestPhotoPermission();
				break;
			case R.id.profile_edit_album_frame:
				launchIntentForResult(new Intent(this, UserAlbumActivity.class),
						2007, 1);
				break;
			case R.id.profile_edit_about_me_frame:
				Intent about = new Intent(this, UserAboutEditActivity.class);
				// Title and tip are passed as string resource ids, not as text.
				about.putExtra("title", R.string.about_me);
				about.putExtra("tip", R.string.intro_you_self);
				about.putExtra("text", user.getAboutMe());
				launchIntentForResult(about, 2001, 2);
				break;
			case R.id.profile_edit_about_my_match_frame:
				Intent myMatch = new Intent(this, UserAboutEditActivity.class);
				myMatch.putExtra("title", R.string.about_my_match);
				myMatch.putExtra("tip", R.string.intro_my_match);
				myMatch.putExtra("text", user.getAboutMyMatch());
				launchIntentForResult(myMatch, 2002, 2);
				break;
			case R.id.profile_edit_nick_frame:
				Intent nickname = new Intent(this, UserNickEditActivity.class);
				nickname.putExtra("title", R.string.nickname);
				nickname.putExtra("tip", R.string.intro_my_match);
				nickname.putExtra("text", user.getNickname());
				launchIntentForResult(nickname, 2000, 2);
				break;
			case R.id.profile_edit_birthday_frame:
				Intent birthday = new Intent(this, BirthActivity.class);
				// Passes the birthday text on screen, falling back to the clone's value when the
				// text is empty.
				birthday.putExtra("birth", AppHelper.isEmptyValue(birthdayText.getText().toString()) ?
						user.getBirthday() : birthdayText.getText().toString());
				launchIntent(birthday);
				break;
			case R.id.profile_edit_gender_frame:
				Intent gender = new Intent(this, UserItemActivity.class);
				gender.putExtra("gender", user.getGender());
				gender.putExtra("title", R.string.gender);
				gender.putExtra("array", R.array.gender_option);
				gender.putExtra("item_key", "gender");
				launchIntentForResult(gender, 1, 2);
				break;
			case R.id.profile_edit_location_frame:
				Intent location = new Intent(this, UserLocationActivity.class);
				location.putExtra("country", user.getCountry());
				location.putExtra("state", user.getDistrict());
				location.putExtra("city", user.getCity());
				launchIntentForResult(location, 5002, 2);
				break;
			case R.id.profile_edit_height_frame:
				Intent height = new Intent(this, HeightActivity.class);
				height.putExtra("height", user.getHeight());
				launchIntentForResult(height, 6006, 2);
				break;
			case R.id.profile_edit_weight_frame:
				Intent weight = new Intent(this, WeightActivity.class);
				weight.putExtra("weight", user.getWeight());
				launchIntentForResult(weight, 6007, 2);
				break;

			case R.id.profile_edit_relationship_frame:
				Intent relative = new Intent(this, UserItemActivity.class);
				relative.putExtra("relationship_status", user.getRelationship());
				relative.putExtra("title", R.string.relation);
				relative.putExtra("array", R.array.relationship_status);
				relative.putExtra("item_key", "relationship_status");
				launchIntentForResult(relative, 8, 2);
				break;
			case R.id.profile_edit_ethnicity_frame:
				Intent ethnicity = new Intent(this, UserItemActivity.class);
				ethnicity.putExtra("ethnicity", user.getEthnicity());
				ethnicity.putExtra("title", R.string.ethnicity);
				ethnicity.putExtra("array", R.array.ethnicity_list);
				ethnicity.putExtra("item_key", "ethnicity");
				launchIntentForResult(ethnicity, 3, 2);
				break;
			case R.id.profile_edit_occupation_frame:
				Intent occupation = new Intent(this, UserItemActivity.class);
				occupation.putExtra("occupation", user.getOccupation());
				occupation.putExtra("title", R.string.occupation);
				occupation.putExtra("array", R.array.occupation_list);
				occupation.putExtra("item_key", "occupation");
				launchIntentForResult(occupation, 6, 2);
				break;
			case R.id.profile_edit_education_frame:
				Intent edu = new Intent(this, UserItemActivity.class);
				edu.putExtra("education", user.getEducation());
				edu.putExtra("title", R.string.education);
				edu.putExtra("array", R.array.education_list);
				edu.putExtra("item_key", "education");
				launchIntentForResult(edu, 7, 2);
				break;
			case R.id.profile_edit_body_type_frame:
				Intent bodyType = new Intent(this, UserItemActivity.class);
				bodyType.putExtra("body_type", user.getBodyType());
				bodyType.putExtra("title", R.string.body_type);
				bodyType.putExtra("array", R.array.body_type);
				bodyType.putExtra("item_key", "body_type");
				launchIntentForResult(bodyType, 2, 2);
				break;
			case R.id.profile_edit_eye_color_frame:
				Intent eyeColor = new Intent(this, UserItemActivity.class);
				eyeColor.putExtra("eye_color", user.getEyeColor());
				eyeColor.putExtra("title", R.string.eye_color);
				eyeColor.putExtra("array", R.array.eye_color);
				eyeColor.putExtra("item_key", "eye_color");
				launchIntentForResult(eyeColor, 4, 2);
				break;
			case R.id.profile_edit_hair_color_frame:
				Intent hairColor = new Intent(this, UserItemActivity.class);
				hairColor.putExtra("hair_color", user.getHairColor());
				hairColor.putExtra("title", R.string.hair_color);
				hairColor.putExtra("array", R.array.hair_color);
				hairColor.putExtra("item_key", "hair_color");
				launchIntentForResult(hairColor, 5, 2);
				break;
			case R.id.profile_edit_smoking_frame:
				Intent smoking = new Intent(this, UserItemActivity.class);
				smoking.putExtra("smoking", user.getSmoking());
				smoking.putExtra("title", R.string.smoking);
				smoking.putExtra("array", R.array.smoking_list);
				smoking.putExtra("item_key", "smoking");
				launchIntentForResult(smoking, 9, 2);
				break;
			case R.id.profile_edit_drinking_frame:
				Intent drinking = new Intent(this, UserItemActivity.class);
				drinking.putExtra("drinking", user.getDrinking());
				drinking.putExtra("title", R.string.drinking);
				drinking.putExtra("array", R.array.drinking_list);
				drinking.putExtra("item_key", "drinking");
				launchIntentForResult(drinking, 10, 2);
				break;
			case R.id.profile_edit_religion_frame:
				Intent religion = new Intent(this, UserItemActivity.class);
				religion.putExtra("religion", user.getReligion());
				religion.putExtra("title", R.string.religion);
				religion.putExtra("array", R.array.religion_list);
				religion.putExtra("item_key", "religion");
				launchIntentForResult(religion, 11, 2);
				break;
			case R.id.profile_edit_hobbies_frame:
				Intent hobby = new Intent(this, UserHobbyEditActivity.class);
				hobby.putExtra("hobby", user.getHobby());
				launchIntentForResult(hobby, 2003, 2);
				break;

		}

	}

	/**
	 * Order matters here: the clone must exist before bindViews and the adapters read it, and the
	 * EventBus registration is guarded so that a second register call cannot throw.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a_user_info_edit);

		// Working on a clone keeps field edits out of the shared profile until saveProfile
		// succeeds.
		user = UserProfileManager.getInstance().getUserInfo().clone();

		toolbarId = R.id.main_toolbar;
		titleViewId = R.id.toolbar_title;
		initToolbarTitleRes(R.string.edit_profile);

		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		bindViews();
		initPublicAlbum();
		initPrivateAlbum();

	}

	/**
	 * Handles a picked file path. An empty name is ignored. A file flagged by the classifier is
	 * blocked only for public uploads. A file rejected by the type checker shows a dialog.
	 * Otherwise avatarMode, then privatePhotoMode, decides between uploadAvatar and uploadPhoto.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCrop(NameHolder userInfoUploadedEvent) {
		if (AppHelper.isEmptyValue(userInfoUploadedEvent.name)) {
			return;
		}

		if (ImageClassifier.isFlagged(this, userInfoUploadedEvent.name)
				&& !privatePhotoMode) {
			showPermissionDialog();
			return;
		}

		if (FileTypeChecker.isInvalid(this, userInfoUploadedEvent.name)) {
			showCameraPermissionDialog();

		} else {

			if (avatarMode) {
				uploadAvatar(userInfoUploadedEvent.name);
			} else {
				uploadPhoto(userInfoUploadedEvent.name, privatePhotoMode);
			}
		}
	}

	/**
	 * The album is taken from privatePhotoMode, which the grid handler set when it opened the
	 * action dialog.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDelPhoto(BodyHolder event) {

		deletePhoto(event.body, privatePhotoMode);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Unregistering on destroy stops events from reaching a finished activity.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * A CountHolder event reopens the upload picker dialog.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDia(CountHolder event) {

		showPickerDialog(1);
	}

	/**
	 * Save validates the nickname, stores it trimmed in the clone and saves. Home saves only when
	 * the shared profile reports a difference from the clone, and it does so without running the
	 * nickname check; when there is no difference it simply goes back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				if (validateNickname()) {

					user.setNickname(nicknameText.getText().toString().trim());
					if (AppHelper.isEmptyValue(pendingHeadImage)) {
						saveProfile();
					}
				}
				return true;
			case android.R.id.home:
				if (UserProfileManager.getInstance().getUserInfo().isChanged(user)) {
					saveProfile();
				} else {
					handleBackPress();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A Null event starts the permission request, and a successful grant opens the picker.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPhoto(Null event) {
		requestPhotoPermission();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// grantResults is empty when a request is cancelled, and the first result then counts as
		// denied.
		int firstResult = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;

	}

}
