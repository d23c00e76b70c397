/*
 * Loads the URL from the "url" extra into a WebView with JavaScript, DOM storage and cookies
 * (third-party included) enabled, under a toolbar titled by the "title" string resource extra. A
 * progress bar follows the load and hides when it completes.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;

/**
 * Shows a general html page in a WebView.
 */

public class HtmlActivity extends ToolbarActivity {


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    applyFadeTransition();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_text_view);

    String url = getIntent().getStringExtra("url");
    // The title is a string resource id, defaulting to the privacy policy title.
    int title = getIntent().getIntExtra("title", R.string.privacy_policy);

    toolbarId = R.id.main_toolbar;
    titleViewId = R.id.toolbar_title;
    initToolbarTitleRes(title);

    final ProgressBar progressBar = findViewById(R.id.html_processbar);
    WebView webView = findViewById(R.id.webview);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    webView.getSettings().setBlockNetworkImage(false);
    // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
    // another app.
    webView.setWebViewClient(new WebViewClient());

    // 5.0以上不加载混合内容：HTTPS 页面里的 HTTP 资源一律拦下
    if (Build.VERSION.SDK_INT > 21) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    cookieManager.setAcceptThirdPartyCookies(webView, true);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        progressBar.setProgress(progress);
        // The bar is hidden once loading reaches 100, and no code here shows it again for later
        // pages.
        if (progress == 100) {
          progressBar.setVisibility(View.GONE);
        }
        super.onProgressChanged(view, progress);
      }
    });

    webView.loadUrl(url);
  }
}
