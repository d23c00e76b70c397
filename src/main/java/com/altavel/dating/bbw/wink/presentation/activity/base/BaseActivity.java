package com.altavel.dating.bbw.wink.presentation.activity.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Fade;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.altavel.dating.bbw.wink.ActivityStack;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.network.ApiErrorMessages;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.githang.statusbar.StatusBarCompat;

import org.json.JSONObject;

/**
 * Base of the app's screens: status bar colour, navigation with numbered transition presets, error
 * messages, and successful activity results handed to onResult when the screen is an
 * ActivityResultListener.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Applied in onCreate, so subclasses assign it before super.onCreate; 0 keeps the theme's colour.
     */
    protected int statusBarColor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().pushActivity(this);
        if (statusBarColor != 0) {
            StatusBarCompat.setStatusBarColor(this, statusBarColor);
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().popActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && this instanceof ActivityResultListener) {
            ((ActivityResultListener) this).onResult(requestCode, data);
        }
    }

    /**
     * Overrides the pending activity animation: 1, 9 and 11 cross-fade; 2 and 7 fade the new screen
     * in over the current one; 3 slides the closing screen off to the right; 8 slides it off while
     * the screen below comes back from the left; 10 fades the closing screen out. Other values keep
     * the default animation.
     */
    public void applyTransitionPreset(int preset) {
        switch (preset) {
            case 1:
            case 9:
            case 11:
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case 2:
            case 7:
                overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
                break;
            case 3:
                overridePendingTransition(R.anim.no_anim, R.anim.exit_right);
                break;
            case 8:
                overridePendingTransition(R.anim.enter_right, R.anim.exit_right);
                break;
            case 10:
                overridePendingTransition(R.anim.no_anim, R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    /**
     * Window content transitions; called before super.onCreate.
     */
    protected void applyFadeTransition() {
        getWindow().setEnterTransition(new Fade());
        getWindow().setExitTransition(new Fade());
    }

    /**
     * The exit animation finishPage plays: the screen slides off to the right.
     */
    protected void applySlideTransition() {
        applyTransitionPreset(8);
    }

    public void finishActivity() {
        finish();
    }

    public void finishPage() {
        finish();
        applySlideTransition();
    }

    public void launchActivity(Context context, Class<?> target) {
        startActivity(new Intent(context, target));
    }

    public void launchActivityWithTransition(Context context, Class<?> target, int preset) {
        startActivity(new Intent(context, target));
        applyTransitionPreset(preset);
    }

    public void launchIntent(Intent intent) {
        startActivity(intent);
    }

    public void launchIntentWithTransition(Intent intent, int preset) {
        startActivity(intent);
        applyTransitionPreset(preset);
    }

    public void launchIntentForResult(Intent intent, int requestCode, int preset) {
        startActivityForResult(intent, requestCode);
        applyTransitionPreset(preset);
    }

    /**
     * Logs the server answer under tag and shows the given message.
     */
    public void showErrorResource(String tag, @StringRes int messageRes, JSONObject error) {
        Log.e(tag, String.valueOf(error));
        Dialogs.showMessageRes(this, messageRes);
    }

    /**
     * Logs message with the server answer under tag and shows the message for its error_code.
     */
    public void showErrorResponse(String tag, String message, JSONObject error) {
        Log.e(tag, message + ": " + error);
        Dialogs.showMessageRes(this, ApiErrorMessages.getErrorMessageRes(error.optInt("error_code", -1)));
    }
}
