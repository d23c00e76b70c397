/*
 * Shows a suspended-account screen that the back key cannot leave. It offers three exits: the
 * terms page, opened from a button or a clickable span inside the tip text, and ContactUsActivity
 * with the banned flag set.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.text.span.ClickableLinkSpan;

public class SuspendActivity extends BaseActivity {
    private TextView bannedTip;

    private void bindLinks() {
        findViewById(R.id.banned_term_url).setOnClickListener(this::openTermsPage);
        findViewById(R.id.contact_us_btn).setOnClickListener(this::openContactUs);
    }

    private void openTermsPage(View v) {
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra("url", "http://www.appsite.example/terms.html");
        intent.putExtra("title", R.string.term_of_use);
        launchIntent(intent);
    }

    private void openContactUs(View view) {
        Intent intent = new Intent(this, ContactUsActivity.class);
        intent.putExtra("banned", true);
        launchIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the base class
        // setup runs.
        statusBarColor = 0xFFFFFFFF;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_account_suspend);
        bannedTip = (TextView) findViewById(R.id.banned_tip);
        SpannableStringBuilder span = new SpannableStringBuilder(getResources().getString(R.string.account_suspend_tip));

        // The link and its color cover characters 83 to 88 of account_suspend_tip. Every
        // translation must be at least 88 characters long, or setSpan throws, and the range does
        // not move if the wording changes.
        span.setSpan(new ClickableLinkSpan(this::openTermsFromSpan), 83, 88, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)), 83, 88, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        bannedTip.setText(span);
        // LinkMovementMethod is what passes taps on the text to the clickable span.
        bannedTip.setMovementMethod(LinkMovementMethod.getInstance());
        bindLinks();
    }


    /**
     * Opens the same page as openTermsPage, passing the term_of_use title as a resource id.
     */
    private void openTermsFromSpan(View v) {
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra("url", "http://www.appsite.example/terms.html");
        intent.putExtra("title", R.string.term_of_use);
        launchIntent(intent);
    }

    @Override
    public void onBackPressed() {
        //禁止使用返回键
    }
}
