/*
 * Shows the splash layout for two seconds, then routes once by the saved auth token. No token goes
 * to WelcomeActivity, a VPN for a non-test user goes to WelcomeActivity with the vpn flag set, and
 * any other case opens HomeActivity and starts the IM service. The pending delay is cleared in
 * onDestroy, so routing does not run after the activity is gone.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.altavel.dating.bbw.wink.AuthTokenStore;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.network.VpnChecker;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

public class SplashActivity extends AppCompatActivity {


    /**
     * Delay in milliseconds before routeNext runs.
     */
    private final int splashDelay = 2 * 1000;
    private Handler splashHandler;
    private View logoView;

    private void routeNext() {
        String token = AuthTokenStore.getToken();
        // the token itself is not written to the log
        Log.i("Init", "Saved session id:" + (AppHelper.isEmptyValue(token) ? "none" : "***"));

        if (AppHelper.isEmptyValue(token)) {
            launchActivity(WelcomeActivity.class, false);
        } else if (VpnChecker.isVpnConnected(this) && !UserProfileManager.getInstance().getUserInfo().isTestUser()) {
            launchActivity(WelcomeActivity.class, true);
        } else {
            launchActivity(HomeActivity.class, false);
            BBWinkApp.getSessionManager().startImService();
        }
        // VPN checking stops whichever route was taken.
        VpnChecker.getInstance().stopChecking(this);


    }


    /**
     * WelcomeActivity gets a shared-element transition of the logo view under the name logo, plus
     * the vpn and hasTransition extras; other targets open with a fade.
     */
    private void launchActivity(Class targetCls, boolean vpnAlert) {
        if (targetCls == WelcomeActivity.class) {
            ActivityOptionsCompat option = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    logoView, "logo");
            Intent intent = new Intent(this, targetCls);
            intent.putExtra("vpn", vpnAlert);
            intent.putExtra("hasTransition", true);
            startActivity(intent, option.toBundle());
        } else {
            Intent intent = new Intent(this, targetCls);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setTransparentStatusBar(this);
        setContentView(R.layout.a_splash);

        logoView = findViewById(R.id.splash_logo);
        splashHandler = new Handler();
        splashHandler.postDelayed(this::routeNext, splashDelay);
    }

    @Override
    protected void onDestroy() {
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
