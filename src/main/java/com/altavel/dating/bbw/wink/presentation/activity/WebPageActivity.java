/*
 * Shows a web page in a toolbar screen: the caller passes the address in the "url" extra and a
 * title string resource in "title", which falls back to the privacy policy title when absent, as
 * when WelcomeActivity opens its privacy link. JavaScript is enabled and a WebChromeClient mirrors
 * loading progress into the progress bar.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;

public class WebPageActivity extends ToolbarActivity {

    private ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_web_view);
        int titleRes = getIntent().getIntExtra("title",R.string.privacy_policy);
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(titleRes);

        progressBar = findViewById(R.id.html_processbar);
        WebView webView = findViewById(R.id.html_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress runs from 0 to 100; the bar is hidden once 100 is reported.
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
