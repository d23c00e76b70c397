/*
 * Middle registration step: collects avatar, birthday, gender and location, holds them in fields
 * while the user edits, and on a valid submit copies them into the activity's RegStore and
 * switches to the final step. Touching the gender, birthday or location inputs opens bottom
 * pickers. Their callbacks write the field, fill the input text and recompute the submit button
 * colour through onTextChanged. The avatar comes from camera or gallery once image and camera
 * permissions are granted; the pick callback records the file path in RegStore for the later
 * upload. On view creation, values already in RegStore are restored, and when no location is
 * stored a device lookup may fill it asynchronously.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImagePickCallback;
import com.altavel.dating.bbw.wink.image.ImagePicker;
import com.altavel.dating.bbw.wink.model.LocationInfo;
import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.model.RegStore;
import com.altavel.dating.bbw.wink.o.LocationService;
import com.altavel.dating.bbw.wink.presentation.activity.RegActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.BottomDialogBuilder;
import com.altavel.dating.bbw.wink.presentation.view.dialog.ChoiceDialog;
import com.altavel.dating.bbw.wink.presentation.view.input.SmartTextInputLayout;
import com.altavel.dating.bbw.wink.presentation.view.snackbar.TopSnackBar;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.FilePathResolver;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import com.altavel.dating.bbw.wink.tool.FileUtils2;
public class RegMoreFragment extends ToolbarFragment
    implements View.OnClickListener, SmartTextInputLayout.TextChangeListener, LocationService.LocationInfoCallback {

  /**
   * Gender is 1-based: 0 means none chosen, and a dialog position p is stored as p + 1.
   */
  private int gender;
  LocationNode country;
  LocationNode state;
  LocationNode city;

  private SmartTextInputLayout locationInput;
  private SmartTextInputLayout genderInput;
  private SmartTextInputLayout birthdayInput;
  private ImageView avatarAddButton;
  private View submitButton;

  private boolean avatarSelected = false;
  private String birthday;

  private ImagePicker photoPicker = new ImagePicker();
  private AvatarPickCallback avatarCallback = new AvatarPickCallback();

  private Fragment regLastFragment;

  /**
   * One RegLastFragment is created per instance and reused on each submit, with this fragment set
   * as its back target.
   */
  public RegMoreFragment() {
    regLastFragment = new RegLastFragment();
    ((RegLastFragment) regLastFragment).setBackFragment(this);
  }

  /**
   * Consumes every touch on the gender input but opens the choice dialog only on ACTION_DOWN; the
   * preselected index is gender - 1, so it is -1 when nothing is chosen yet.
   */
  private boolean onGenderTouch(View v, MotionEvent event) {
    genderInput.requestFocusFromTouch();
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      final ChoiceDialog genderDialog = BottomDialogBuilder.createChoice(getActivity(),
              getResources().getStringArray(R.array.gender_option), gender - 1);
      genderDialog.setSelectionListener((choice, item, which) -> onGenderSelected(genderDialog, choice, item, which));
      genderDialog.setDismissListener(dialog -> onGenderDialogDismissed(dialog));
      genderDialog.show();
    }
    return true;
  }

  private void onBirthdaySelected(String date) {
    birthday = date;
    birthdayInput.setInputText(date);
    onTextChanged();
  }

  /**
   * An empty birthday is set to "1983-01-01" only to position the date picker; the input text
   * stays empty until a date is picked, so validateInputs still demands a choice.
   */
  private boolean onBirthdayTouch(View v, MotionEvent event) {
    birthdayInput.requestFocusFromTouch();
    if (AppHelper.isEmptyValue(birthday)) {
      birthday = "1983-01-01";
    }
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      BottomDialogBuilder.showDatePicker(getActivity(), birthday,
              (d) -> {onBirthdaySelected(d); });
    }
    return true;
  }

  /**
   * Stores the picked location, shows it formatted by ProfileHelper and refreshes the button
   * colour.
   */
  private void onLocationSelected(LocationNode country, LocationNode state, LocationNode city) {
    this.country = country;
    this.state = state;
    this.city = city;
    locationInput.setInputText(ProfileHelper.formatLocation(country, state, city));
    onTextChanged();
  }

  private boolean onLocationTouch(View v, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      BottomDialogBuilder.showLocationPicker(getActivity(), country, state, city,
          (c, s, ct) -> {onLocationSelected(c, s, ct); });
    }
    return true;
  }

  private void goBack(View v) {
    switchFragment(R.id.fragment_registration, backFragment, false);
  }

  /**
   * Dismisses the options sheet first, then starts camera or gallery by the clicked view's id; any
   * other id only dismisses.
   */
  private void onPhotoOptionClicked(BaseDialog dialog, View v) {
    dialog.dismiss();
    switch (v.getId()) {
      case R.id.photo_options_take:
        takePhoto();
        break;
      case R.id.photo_options_choose:
        pickPhotoFromGallery();
        break;
    }
  }

  /**
   * Requests image-read and camera permissions together. The photo options sheet opens only when
   * all of them are granted. A permanent denial shows AppHelper's options dialog for the denied
   * list, and a non-permanent denial does nothing.
   */
  private void requestPhotoPermissions() {
    String[] perms = {"android.permission.READ_MEDIA_IMAGES", "android.permission.CAMERA"};

    XXPermissions.with(this)
      .permission(perms)
      .request(new OnPermissionCallback() {
        @Override
        public void onDenied(List<String> list, boolean isPermanentlyDenied) {
          if (isPermanentlyDenied) {
            AppHelper.showOptionsDialog(list, "Photos and Camera");
          }
        }

        @Override
        public void onGranted(List<String> list, boolean allGranted) {
          if (allGranted) {
            showPhotoOptionsDialog();
          }
        }
      });
  }

  /**
   * Clears the image loader cache, then shows the local file rounded with a 10 dp corner radius
   * converted to pixels, with head_imag_bg as the placeholder.
   */
  private void showAvatar(String photoUrl) {
    ImageLoaderHelper.clearCache();
    ImageLoaderHelper.displayRounded(getActivity(),
                  FileUtils2.toFileUri(photoUrl), avatarAddButton,
             AppHelper.convertDpToPx(getActivity(), 10.0F), R.drawable.head_imag_bg, true);
  }

  private void showPhotoOptionsDialog() {
    BottomDialogBuilder.create(
        getActivity(), R.layout.p_photo_options, (d, v) -> {onPhotoOptionClicked(d, v); }, true).show();
  }

  /**
   * Checks avatar, birthday, gender and location in that order and reports only the first missing
   * one: a snackbar for the avatar, a field error for the others.
   */
  private boolean validateInputs() {
    if (!avatarSelected) {
      TopSnackBar
          .make(avatarAddButton,
              R.string.avatar_empty, 0)
          .show();
      return false;
    } else if (AppHelper.isEmptyValue(birthdayInput.getInputText())) {
      birthdayInput.setError(R.string.birthday_required);
      return false;
    } else if (AppHelper.isEmptyValue(genderInput.getInputText())) {
      genderInput.setError(R.string.gender_required);
      return false;
    } else if (AppHelper.isEmptyValue(locationInput.getInputText())) {
      locationInput.setError(R.string.location_required);
      return false;
    }
    return true;
  }

  /**
   * EasyPermissions reruns this method after its request code is granted, fed by
   * onRequestPermissionsResult below.
   */
  @AfterPermissionGranted(1006)
  private void pickPhotoFromGallery() {
    photoPicker.pickImage(this, avatarCallback);
  }

  /**
   * avatarUrl is not copied here because the pick callback already wrote it to RegStore. The
   * switch happens only while the inherited resumed flag is set; a submit outside that state saves
   * the values without navigating.
   */
  private void saveAndProceed() {
    RegStore store = ((RegActivity) getActivity()).getRegStore();
    store.birthday = birthday;
    store.gender = gender;
    store.country = country;
    store.state = state;
    store.city = city;
    if (resumed) {
      switchFragment(R.id.fragment_registration, regLastFragment, true);
    }
  }

  @AfterPermissionGranted(1001)
  private void takePhoto() {
    photoPicker.takePhoto(this, avatarCallback);
  }

  /**
   * Refills fields and inputs from RegStore when this step is shown again; a stored avatar is
   * displayed, but avatarSelected is left as it is, since only the pick callback sets it.
   */
  private void restoreFromStore() {
    RegStore store = ((RegActivity) getActivity()).getRegStore();
    if (!AppHelper.isEmptyValue(store.birthday)) {
      birthday = store.birthday;
      birthdayInput.setInputText(birthday);
    }
    if (store.gender > 0) {
      gender = store.gender;
      genderInput.setInputText(ProfileHelper.genderName(gender));
    }
    // A device lookup runs only when all three parts are empty. Otherwise the stored selection
    // wins and onLocationInfo is never requested.
    if (AppHelper.isEmptyValue(store.country) && AppHelper.isEmptyValue(store.state)
        && AppHelper.isEmptyValue(store.city)) {
      BBWinkApp.getLocationService().fetchLocationInfo(this);
    } else {
      country = store.country;
      state = store.state;
      city = store.city;
      locationInput.setInputText(ProfileHelper.formatLocation(country, state, city));
    }
    if (!AppHelper.isEmptyValue(store.avatarUrl)) {
      showAvatar(store.avatarUrl);
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  private void bindTouchListeners() {
    genderInput.setInnerOnTouchListener((view, event) -> onGenderTouch(view, event));
    birthdayInput.setInnerOnTouchListener((view, event) -> onBirthdayTouch(view, event));
    locationInput.setInnerOnTouchListener((view, event) -> onLocationTouch(view, event));
  }

  /**
   * restoreFromStore runs last because it writes into the inputs looked up above.
   */
  private void bindViews(View rootView) {
    locationInput = (SmartTextInputLayout) rootView.findViewById(R.id.sign_up_location_layout);
    genderInput = rootView.findViewById(R.id.sign_up_gender_layout);
    birthdayInput = rootView.findViewById(R.id.sign_up_birthday_layout);
    avatarAddButton = (ImageView) rootView.findViewById(R.id.sign_up_avatar_add);
    avatarAddButton.setOnClickListener(this);
    submitButton = rootView.findViewById(R.id.sign_up_button);
    submitButton.setOnClickListener(this);
    restoreFromStore();
  }

  /**
   * Converts the 0-based dialog position to the stored 1-based gender, e.g. position 1 becomes
   * gender 2.
   */
  private void onGenderSelected(ChoiceDialog choiceDialog, Object choice, View item, int position) {
    gender = position + 1;
    genderInput.setInputText(ProfileHelper.genderName(gender));
    choiceDialog.dismiss();
    onTextChanged();
  }

  private void onGenderDialogDismissed(BaseDialog dialog) {
    genderInput.clearFocus();
  }

  /**
   * The colour requires text in all three inputs plus avatarSelected; it does not block clicks,
   * which onClick gates through validateInputs.
   */
  @Override
  public void onTextChanged() {
    if (!AppHelper.isEmptyValue(locationInput.getInputText())
        && !AppHelper.isEmptyValue(genderInput.getInputText())
        && !AppHelper.isEmptyValue(birthdayInput.getInputText())
        && avatarSelected) {
      submitButton.setBackgroundResource(R.drawable.bg_main_color);
    } else {
      submitButton.setBackgroundResource(R.drawable.bg_gray);
    }
  }

  /**
   * Async result of the lookup started in restoreFromStore. A null result is ignored, and a
   * location is filled only while country is still empty, so a location the user picked first is
   * kept.
   */
  @Override
  public void onLocationInfo(LocationInfo location) {
    if (location != null) {
      if (AppHelper.isEmptyValue(this.country)) {
        this.country = location.getCountry();
        this.state = location.getState();
        this.city = location.getCity();

        locationInput.setInputText(ProfileHelper.formatLocation(this.country, this.state, this.city));
        onTextChanged();
      }
    }
  }

  @Override
  protected void initNavigation() {
    toolbar.setNavigationOnClickListener(v -> goBack(v));
  }

  /**
   * Forwards activity results to the picker, which delivers a chosen image to AvatarPickCallback.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    photoPicker.onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    // The avatar button asks for permissions first; submit saves and proceeds only after
    // validateInputs passes.
    switch (v.getId()) {
      case R.id.sign_up_avatar_add:
        requestPhotoPermissions();
        break;
      case R.id.sign_up_button:
        if (validateInputs() && avatarSelected) {
          saveAndProceed();
        }
        break;
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.f_register_more, container, false);
    titleViewId = R.id.toolbar_title;

    // Toolbar and title id are set before the views are bound, and cropping is enabled on the
    // picker for each view creation.
    toolbar = (Toolbar) rootView.findViewById(R.id.main_toolbar);
    bindViews(rootView);
    bindTouchListeners();
    photoPicker.setCropEnabled(true);

    return rootView;
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  /**
   * Registers this step as the activity's current fragment each time it starts.
   */
  @Override
  public void onStart() {
    super.onStart();
    ((RegActivity) getActivity()).setCurrentFragment(this);
  }

  /**
   * Resolves the picked content Uri to a file path and stores it as RegStore.avatarUrl for
   * RegLastFragment's upload. It then shows the image and marks the avatar as chosen, so
   * validation and the button colour can pass.
   */
  private class AvatarPickCallback extends ImagePickCallback {
    @Override
    public void onImagePicked(Uri uri) {
      RegStore store = ((RegActivity) getActivity()).getRegStore();
      store.avatarUrl = FilePathResolver.getPath(getActivity(), uri);
      Log.i("RegMoreFragment", "Image url:" + store.avatarUrl);
      showAvatar(store.avatarUrl);
      avatarSelected = true;
      onTextChanged();
    }
  }
}
