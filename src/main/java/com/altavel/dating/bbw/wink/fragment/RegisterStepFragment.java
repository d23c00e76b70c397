/*
 * Runs the first stage of sign-up as one screen with three steps. The user taps a man or woman
 * image, types a nickname, and the app then checks for or asks for location access before
 * switching to a birthday screen. The step field, the chosen gender and the manSelected flag are
 * shared by the click handler, the delayed runnables and the back button, and the three bar views
 * are recolored so that the highlighted one matches the step. Picking a gender plays an animation
 * and, 1200 ms later, replaces the gender layout with the nickname layout. Sign-up validates the
 * nickname, then the permission path stores the inputs in the activity's RegStore and switches
 * fragments.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.RegStore;
import com.altavel.dating.bbw.wink.presentation.activity.RegisterActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.Validator;

/**
 * Handles its own clicks: every clickable view is routed to onClick, which dispatches on the view
 * id.
 */
public class RegisterStepFragment extends ToolbarFragment implements View.OnClickListener {

    private TextView signUpButton;
    private TextView femaleLabel;
    private TextView maleLabel;
    private TextView genderLabel;
    private LinearLayout nicknameLayout;
    private ImageView manImage;
    private ImageView womanImage;
    private ImageView genderIcon;
    private ImageView backButton;
    /**
     * Chosen gender as written to RegStore: 1 after tapping the woman image, 2 after tapping the
     * man image, and 0 until either is tapped, which the text watcher renders with the man icons.
     */
    private int gender;
    private RelativeLayout genderLayout;
    /**
     * Records which image was tapped last, so that going back from the nickname step reverses the
     * matching animation.
     */
    private boolean manSelected = false;
    private EditText nicknameInput;
    // 1 = gender choice, 2 = nickname entry, 3 = location permission
    private int step = 1;
    private View stepThreeBar;
    private View stepTwoBar;
    private View stepOneBar;
    private ImageView deleteNickButton;
    private TextView errorText;
    private TextView nicknameLabel;
    private View nicknameLine;
    /**
     * Built once per instance in the field initializer, so every forward navigation reuses the
     * same BirthdayFragment, which the constructor links back to this fragment.
     */
    private Fragment nextFragment = new BirthdayFragment();

    public RegisterStepFragment() {
        ((BirthdayFragment) nextFragment).setBackFragment(this);
    }

    @Override
    protected void initNavigation() {

    }

    @SuppressLint("MissingInflatedId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.reg_first, container, false);
        // titleViewId and toolbar are inherited from ToolbarFragment and are set from the freshly
        // inflated root each time the view is rebuilt, before the other views are bound.
        titleViewId = R.id.toolbar_title;
        toolbar = root.findViewById(R.id.main_toolbar);
        bindViews(root);
        return root;
    }

    /**
     * Starts a 100 ms fade from 0.1 alpha to 0 but hides the view in the same call, so the view
     * becomes GONE at once rather than when the fade ends.
     */
    private void fadeOut(View v) {
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation animation = new AlphaAnimation(0.1f, 0);
        animation.setDuration(100);
        animation.setFillAfter(true);
        animationSet.addAnimation(animation);
        v.setAnimation(animationSet);
        animationSet.start();
        v.setVisibility(View.GONE);
    }

    /**
     * Refills the nickname from the activity's RegStore so the text survives when this view is
     * rebuilt; a value AppHelper.isEmptyValue treats as empty leaves the field untouched. The host
     * activity must be a RegisterActivity for the cast to hold.
     */
    private void restoreNickname() {
        RegStore regStore = ((RegisterActivity) getActivity()).getRegStore();
        if (!AppHelper.isEmptyValue(regStore.nickname)) {
            nicknameInput.setText(regStore.nickname);
        }
    }

    private void bindViews(View root) {
        nicknameInput = root.findViewById(R.id.nickname);
        stepOneBar = root.findViewById(R.id.view1);
        stepTwoBar = root.findViewById(R.id.view2);
        stepThreeBar = root.findViewById(R.id.view3);
        genderLayout = root.findViewById(R.id.gen);
        nicknameLayout = root.findViewById(R.id.nick);
        manImage = root.findViewById(R.id.man);
        womanImage = root.findViewById(R.id.woman);
        genderIcon = root.findViewById(R.id.gender);
        backButton = root.findViewById(R.id.login_back);
        signUpButton = root.findViewById(R.id.sign_up_button);
        genderLabel = root.findViewById(R.id.gen_tv);
        femaleLabel = root.findViewById(R.id.fm);
        maleLabel = root.findViewById(R.id.m);
        nicknameLabel = root.findViewById(R.id.nick_tv);
        nicknameLine = root.findViewById(R.id.line);
        deleteNickButton = root.findViewById(R.id.delete_nick);
        errorText = root.findViewById(R.id.error);
        // Step is 3 here only when the view is rebuilt after the permission path, for example when
        // coming back from the birthday screen. The screen then reopens on the nickname step, with
        // the layout sliding in from one of its own widths to the left.
        if (step == 3) {
            step = 2;
            genderLayout.setVisibility(View.GONE);
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            translateAnimation.setDuration(50);
            nicknameLayout.startAnimation(translateAnimation);
            nicknameLayout.setVisibility(View.VISIBLE);
            stepOneBar.setBackgroundResource(R.drawable.black_gray);
            stepTwoBar.setBackgroundResource(R.drawable.green_btn);
            stepThreeBar.setBackgroundResource(R.drawable.black_gray);
        }
        View.OnClickListener onClickListener = this;
        signUpButton.setOnClickListener(onClickListener);
        deleteNickButton.setOnClickListener(onClickListener);
        manImage.setOnClickListener(onClickListener);
        womanImage.setOnClickListener(onClickListener);
        backButton.setOnClickListener(onClickListener);
        nicknameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void afterTextChanged(Editable editable) {
                // Any text shows the delete button and swaps the gray gender icon for the colored
                // one; gender 1 picks the woman icon and any other value, including 0, picks the
                // man icon.
                if (editable.toString().length() > 0) {
                    deleteNickButton.setVisibility(View.VISIBLE);
                    nicknameInput.setTypeface(Typeface.DEFAULT_BOLD);
                    if (gender == 1) {
                        genderIcon.setImageResource(R.mipmap.woman_s);
                    } else {
                        genderIcon.setImageResource(R.mipmap.man_s);
                    }
                } else {
                    deleteNickButton.setVisibility(View.GONE);
                    nicknameInput.setTypeface(Typeface.DEFAULT);
                    if (gender == 1) {
                        genderIcon.setImageResource(R.mipmap.woman_gray);
                    } else {
                        genderIcon.setImageResource(R.mipmap.man_gray);
                    }
                }
                // Reaching three characters clears an error shown by validateNickname, because
                // three is the minimum it accepts; shorter text leaves an existing error in place
                // until the next sign-up tap.
                if (editable.toString().length() >= 3) {
                    errorText.setVisibility(View.GONE);
                    nicknameLine.setBackgroundResource(R.color.gray_666666);
                }
            }
        });
        // Runs after the watcher is attached, so the restored text also sets the delete button,
        // typeface and icon state.
        restoreNickname();
    }

    /**
     * Undoes animateManChosen almost at once: the man image goes from (200, -450) back to its
     * resting place, and the other gender views go from 0.7 to full alpha, all in 10 ms. This also
     * brings back the views that animateManChosen faded to 0.
     */
    private void animateManSelected() {
        ObjectAnimator objectAnimator7;
        ObjectAnimator objectAnimator6;
        ObjectAnimator objectAnimator5;
        ObjectAnimator objectAnimator4;
        ObjectAnimator objectAnimator3;
        ObjectAnimator objectAnimator;
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(manImage, "translationX", new float[]{200.0f, 0});
        ObjectAnimator objectAnimator8 = ObjectAnimator.ofFloat(manImage, "translationY", new float[]{-450.0f, 0});
        ObjectAnimator objectAnimator22 = ObjectAnimator.ofFloat(manImage, "alpha", new float[]{0.7f, 1.0f});
        ObjectAnimator objectAnimator32 = ObjectAnimator.ofFloat(womanImage, "alpha", new float[]{0.7f, 1.0f});
        ObjectAnimator objectAnimator42 = ObjectAnimator.ofFloat(genderLabel, "alpha", new float[]{0.7f, 1.0f});
        ObjectAnimator objectAnimator52 = ObjectAnimator.ofFloat(maleLabel, "alpha", new float[]{0.7f, 1.0f});
        ObjectAnimator objectAnimator62 = ObjectAnimator.ofFloat(femaleLabel, "alpha", new float[]{0.7f, 1.0f});
        objectAnimator7 = objectAnimator8;
        objectAnimator6 = objectAnimator62;
        objectAnimator5 = objectAnimator52;
        objectAnimator4 = objectAnimator42;
        objectAnimator3 = objectAnimator32;
        objectAnimator = objectAnimator22;
        objectAnimator7.setDuration(10);
        objectAnimator2.setDuration(10);
        objectAnimator.setDuration(10);
        objectAnimator3.setDuration(10);
        objectAnimator4.setDuration(10);
        objectAnimator5.setDuration(10);
        objectAnimator6.setDuration(10);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{objectAnimator2, objectAnimator7, objectAnimator, objectAnimator3, objectAnimator4, objectAnimator5, objectAnimator6});
        animatorSet.start();
    }

    /**
     * Mirror of animateManSelected for the woman image, which returns from (-200, -450).
     */
    private void animateWomanSelected() {
        ObjectAnimator objectAnimator;
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(womanImage, "translationX", new float[]{-200.0f, 0});
        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(womanImage, "translationY", new float[]{-450.0f, 0});
        ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(womanImage, "alpha", new float[]{0.7f, 1.0f});
        ObjectAnimator objectAnimator5 = ObjectAnimator.ofFloat(manImage, "alpha", new float[]{0.7f, 1.0f});
        ObjectAnimator objectAnimator6 = ObjectAnimator.ofFloat(genderLabel, "alpha", new float[]{0.7f, 1.0f});
        ObjectAnimator objectAnimator7 = ObjectAnimator.ofFloat(maleLabel, "alpha", new float[]{0.7f, 1.0f});
        objectAnimator = ObjectAnimator.ofFloat(femaleLabel, "alpha", new float[]{0.7f, 1.0f});
        objectAnimator3.setDuration(10);
        objectAnimator2.setDuration(10);
        objectAnimator4.setDuration(10);
        objectAnimator5.setDuration(10);
        objectAnimator6.setDuration(10);
        objectAnimator7.setDuration(10);
        objectAnimator.setDuration(10);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{objectAnimator2, objectAnimator3, objectAnimator4, objectAnimator5, objectAnimator6, objectAnimator7, objectAnimator});
        animatorSet.start();
    }

    /**
     * Moves the man image 200 px right and 450 px up over 1200 ms while the woman image and all
     * three labels fade to 0 over 1000 ms, then marks step two on the bars. The 1200 ms matches
     * the delay onClick waits before swapping layouts.
     */
    private void animateManChosen() {
        ObjectAnimator objectAnimator4;
        ObjectAnimator objectAnimator3;
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(manImage, "translationX", new float[]{0, 200.0f});
        ObjectAnimator objectAnimator5 = ObjectAnimator.ofFloat(manImage, "translationY", new float[]{0, -450.0f});
        ObjectAnimator objectAnimator6 = ObjectAnimator.ofFloat(manImage, "alpha", new float[]{0.7f, 1.0f});
        ObjectAnimator objectAnimator7 = ObjectAnimator.ofFloat(womanImage, "alpha", new float[]{1.0f, 0});
        ObjectAnimator objectAnimator8 = ObjectAnimator.ofFloat(genderLabel, "alpha", new float[]{1.0f, 0});
        ObjectAnimator objectAnimator22 = ObjectAnimator.ofFloat(maleLabel, "alpha", new float[]{1.0f, 0});
        objectAnimator4 = ObjectAnimator.ofFloat(femaleLabel, "alpha", new float[]{1.0f, 0});
        objectAnimator3 = objectAnimator8;
        objectAnimator5.setDuration(1200);
        objectAnimator2.setDuration(1200);
        objectAnimator6.setDuration(1200);
        objectAnimator7.setDuration(1000);
        objectAnimator3.setDuration(1000);
        objectAnimator22.setDuration(1000);
        objectAnimator4.setDuration(1000);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{objectAnimator2, objectAnimator5, objectAnimator6, objectAnimator7, objectAnimator3, objectAnimator22, objectAnimator4});
        animatorSet.start();
        stepOneBar.setBackgroundResource(R.drawable.black_gray);
        stepTwoBar.setBackgroundResource(R.drawable.green_btn);
    }

    /**
     * Fades the nickname label, underline, input and sign-up button in from 0 together over 1500
     * ms, once the nickname layout has been made visible.
     */
    private void fadeInNicknameViews() {
        ObjectAnimator objectAnimator;
        ObjectAnimator objectAnimator2;
        ObjectAnimator objectAnimator3;
        ObjectAnimator objectAnimator4;
        ObjectAnimator objectAnimator5 = ObjectAnimator.ofFloat(nicknameLabel, "alpha", new float[]{0, 1.0f});
        ObjectAnimator objectAnimator6 = ObjectAnimator.ofFloat(nicknameLine, "alpha", new float[]{0, 1.0f});
        ObjectAnimator objectAnimator7 = ObjectAnimator.ofFloat(nicknameInput, "alpha", new float[]{0, 1.0f});
        objectAnimator = ObjectAnimator.ofFloat(signUpButton, "alpha", new float[]{0, 1.0f});
        objectAnimator4 = objectAnimator7;
        objectAnimator2 = objectAnimator5;
        objectAnimator3 = objectAnimator6;
        objectAnimator.setDuration(1500);
        objectAnimator2.setDuration(1500);
        objectAnimator3.setDuration(1500);
        objectAnimator4.setDuration(1500);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{objectAnimator2, objectAnimator3, objectAnimator4, objectAnimator});
        animatorSet.start();
    }

    /**
     * Mirror of animateManChosen that moves the woman image 200 px left and fades out the man
     * image and the labels.
     */
    private void animateWomanChosen() {
        ObjectAnimator objectAnimator;
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(womanImage, "translationX", new float[]{0, -200.0f});
        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(womanImage, "translationY", new float[]{0, -450.0f});
        ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(womanImage, "alpha", new float[]{0.7f, 1.0f});
        ObjectAnimator objectAnimator5 = ObjectAnimator.ofFloat(manImage, "alpha", new float[]{1.0f, 0});
        ObjectAnimator objectAnimator6 = ObjectAnimator.ofFloat(genderLabel, "alpha", new float[]{1.0f, 0});
        ObjectAnimator objectAnimator7 = ObjectAnimator.ofFloat(maleLabel, "alpha", new float[]{1.0f, 0});
        objectAnimator = ObjectAnimator.ofFloat(femaleLabel, "alpha", new float[]{1.0f, 0});
        objectAnimator3.setDuration(1200);
        objectAnimator2.setDuration(1200);
        objectAnimator4.setDuration(1200);
        objectAnimator5.setDuration(1000);
        objectAnimator6.setDuration(1000);
        objectAnimator7.setDuration(1000);
        objectAnimator.setDuration(1000);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{objectAnimator2, objectAnimator3, objectAnimator4, objectAnimator5, objectAnimator6, objectAnimator7, objectAnimator});
        animatorSet.start();
        stepOneBar.setBackgroundResource(R.drawable.black_gray);
        stepTwoBar.setBackgroundResource(R.drawable.green_btn);
    }

    /**
     * Checks run in order and only the first failing one reports. An empty value shows a toast,
     * fewer than 3 characters shows the inline error and recolors the underline, and any other
     * text must pass Validator.hasInvalidChars and still have 3 or more characters once trimmed.
     * For example, "  ab " has length 5 and passes the length check, but it trims to "ab" and gets
     * the format toast.
     */
    private boolean validateNickname() {
        boolean z = true;
        if (AppHelper.isEmptyValue(nicknameInput.getText().toString())) {
            ToastUtils.show(R.string.nickname_empty);
            z = false;
        } else if (nicknameInput.getText().toString().length() < 3) {
            errorText.setVisibility(View.VISIBLE);
            nicknameLine.setBackgroundResource(R.color.f244);
            z = false;
        } else if (!Validator.hasInvalidChars(nicknameInput.getText().toString()) && nicknameInput.getText().toString().trim().length() >= 3) {
            return z;
        } else {
            // bad characters or too short once surrounding spaces are trimmed
            ToastUtils.show(R.string.nick_format_wrong);
            z = false;
        }
        return z;
    }

    /**
     * EasyPermissions calls this method by itself once every permission of request code 900 is
     * granted, so the direct calls and the grant path both end here.
     */
    @pub.devrel.easypermissions.AfterPermissionGranted(900)
    private void storeInfoAndGoNext() {
        RegStore regStore = ((RegisterActivity) getActivity()).getRegStore();
        // Email and password are copied from the static fields BBWinkApp.lastStatus and
        // lastMessage, alongside the nickname and gender taken from this screen.
        regStore.email = BBWinkApp.lastStatus;
        regStore.password = BBWinkApp.lastMessage;
        regStore.nickname = nicknameInput.getText().toString();
        regStore.gender = gender;
        // The switch happens only while the inherited resumed flag is set, so a result delivered
        // at another time stores the data but stays on this screen.
        if (resumed) {
            switchFragment(R.id.frag_register, nextFragment, true);
        }

    }

    /**
     * Proceeds at once if both location permissions are held. It also proceeds when Android
     * reports that a rationale should be shown for fine location, which follows an earlier denial,
     * so the user is not asked again. Otherwise it moves to step three on screen and requests the
     * permissions.
     */
    public void checkPermissionsAndProceed() {
        String[] strArr = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(getActivity(), strArr)) {
            storeInfoAndGoNext();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), strArr[0])) {
            storeInfoAndGoNext();
        } else {
            // Slides the nickname layout out to the left over 500 ms and highlights only the third
            // bar while the permission dialog is pending.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            translateAnimation.setDuration(500);
            nicknameLayout.startAnimation(translateAnimation);
            nicknameLayout.setVisibility(View.GONE);
            stepOneBar.setBackgroundResource(R.drawable.black_gray);
            stepTwoBar.setBackgroundResource(R.drawable.black_gray);
            stepThreeBar.setBackgroundResource(R.drawable.green_btn);
            // The 800 ms delay lets the 500 ms slide finish before the dialog appears. Request
            // code 900 ties the answer to onRequestPermissionsResult and to the annotated method.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    pub.devrel.easypermissions.EasyPermissions.requestPermissions(RegisterStepFragment.this, RegisterStepFragment.this.getString(R.string.need_your_location), 900, strArr);
                }
            }, 800);
        }
    }

    /**
     * Dispatches on the clicked view's id. The back button's effect depends on step, and the
     * gender images set step to 2 before their delayed layout swap.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete_nick:
                // Clearing the text fires the watcher, which hides this button and grays the icon
                // again.
                nicknameInput.setText("");
                return;
            case R.id.login_back:
                switch (step) {
                    case 1:
                        // On the first step, back leaves the whole registration activity and then
                        // applies transition preset 8 through BaseActivity.
                        getActivity().finish();
                        ((BaseActivity) getActivity()).applyTransitionPreset(8);
                        return;
                    case 2:
                        step = 1;
                        // Back from the nickname step shows the gender choice again and snaps the
                        // chosen image back based on manSelected. This is needed because the
                        // chosen animation left that image moved and the other views at alpha 0.
                        nicknameLayout.setVisibility(View.GONE);
                        genderLayout.setVisibility(View.VISIBLE);
                        if (manSelected) {
                            animateManSelected();
                        } else {
                            animateWomanSelected();
                        }
                        stepOneBar.setBackgroundResource(R.drawable.green_btn);
                        stepTwoBar.setBackgroundResource(R.drawable.black_gray);
                        stepThreeBar.setBackgroundResource(R.drawable.black_gray);
                        return;
                    case 3:
                        // Step three is set by the sign-up tap; going back slides the nickname
                        // layout in from the left and restores the step-two bar colors.
                        step = 2;
                        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                        translateAnimation.setDuration(50);
                        nicknameLayout.startAnimation(translateAnimation);
                        nicknameLayout.setVisibility(View.VISIBLE);
                        stepOneBar.setBackgroundResource(R.drawable.black_gray);
                        stepTwoBar.setBackgroundResource(R.drawable.green_btn);
                        stepThreeBar.setBackgroundResource(R.drawable.black_gray);
                        return;
                    default:
                        return;
                }
            case R.id.man:
                gender = 2;
                step = 2;
                manSelected = true;
                animateManChosen();
                // The 1200 ms wait matches the longest animator in animateManChosen. The check
                // skips the swap if the user pressed back or tapped the woman image in the
                // meantime, since either changes step or gender.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (step != 2 || gender != 2) {
                            return;
                        }
                        fadeOut(genderLayout);
                        nicknameLayout.setVisibility(View.VISIBLE);
                        genderIcon.setImageResource(R.mipmap.man_gray);
                        fadeInNicknameViews();
                    }
                }, 1200);
                return;
            case R.id.sign_up_button:
                if (validateNickname()) {
                    // Step is set to 3 before the permission check, so that both back and a
                    // rebuilt view treat the screen as past the nickname step.
                    step = 3;
                    checkPermissionsAndProceed();
                    return;
                }
                return;
            case R.id.woman:
                gender = 1;
                manSelected = false;
                step = 2;
                animateWomanChosen();
                // Same guarded 1200 ms swap as for the man image, this time requiring gender 1.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (step != 2 || gender != 1) {
                            return;
                        }
                        fadeOut(genderLayout);
                        nicknameLayout.setVisibility(View.VISIBLE);
                        genderIcon.setImageResource(R.mipmap.woman_gray);
                        fadeInNicknameViews();
                    }
                }, 1200);
                return;
            default:
                return;
        }
    }

    public void onRequestPermissionsResult(int i, @NonNull String[] strArr, @NonNull int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        // EasyPermissions invokes storeInfoAndGoNext through its annotation when every permission
        // is granted, so the code below handles only the denied case.
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(i, strArr, iArr, this);
        // registration continues even when location access is denied
        if (i == 900) {
            // Grant results use 0 for granted and -1 for denied, the PackageManager values. An
            // empty results array falls through both checks and does nothing.
            if (iArr.length <= 0 || iArr[0] != 0) {
                if (iArr.length > 0 && iArr[0] == -1) {
                    storeInfoAndGoNext();
                    return;
                }
                return;
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Each start registers this fragment as the activity's current one, which requires the host to
     * be a RegisterActivity.
     */
    public void onStart() {
        super.onStart();
        ((RegisterActivity) getActivity()).setCurrentFragment(this);
    }
}
