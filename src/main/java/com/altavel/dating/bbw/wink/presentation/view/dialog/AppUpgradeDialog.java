/*
 * Builds and shows a centered, non-cancelable upgrade prompt that carries a version string, a tip
 * message and an update URL. The static show method fills an AppUpgradeDialogBuilder, whose create
 * constructs the dialog and then calls bindViews to look up the text views, fill them and wire the
 * two buttons. The yes button hands the stored URL to AppHelper.openAppStore and leaves the dialog
 * open. Only the no button dismisses it, and that button is hidden when hideCancel is set.
 */
package com.altavel.dating.bbw.wink.presentation.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.PanelLayoutHolder;
import com.altavel.dating.bbw.wink.tool.AppHelper;

public class AppUpgradeDialog extends BaseDialog implements View.OnClickListener {

    private String version;
    private String tipMessage;
    private TextView titleView;
    private TextView versionView;
    private TextView tipView;
    private TextView yesButton;
    private TextView noButton;
    private String updateUrl;
    private Context context;
    private boolean hideCancel;

    public AppUpgradeDialog(BaseDialogBuilder builder) {
        super(builder);

        // The cast holds because create in AppUpgradeDialogBuilder passes itself; any other
        // builder type throws ClassCastException here.
        AppUpgradeDialogBuilder appBuilder = (AppUpgradeDialogBuilder) builder;
        tipMessage = appBuilder.tip;
        updateUrl = appBuilder.url;
        version = appBuilder.version;
        hideCancel = appBuilder.hideCancel;
        context = builder.getContext();
    }

    public static AppUpgradeDialog show(Context context, String version, String url, String text, boolean hideCancel) {

        // 30 dp converted to pixels, used as both the left and the right margin of the centered
        // dialog.
        int offset = AppHelper.convertDpToPx(context, 30.0F);
        // With setCancelable(false) and hideCancel true, none of the dialog's own buttons
        // dismisses it.
        AppUpgradeDialog dialog = (AppUpgradeDialog) new AppUpgradeDialogBuilder(context).setTip(text)
                .setVersion(version)
                .setUrl(url)
                .setHideCancel(hideCancel)
                .setCancelable(false)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_app_up))
                .setMargin(offset, 0, offset, 0)
                .setGravity(DialogGravity.CENTER)
                .setInAnimation(R.anim.fade_in).setOutAnimation(R.anim.fade_out)
                .create();
        dialog.show();

        return dialog;
    }

    /**
     * Must run after the constructor has copied the builder values, because it writes version and
     * tipMessage into the views; create calls it right after construction. titleView is looked up,
     * but its text is left as the layout sets it.
     */
    public void bindViews() {

        titleView = (TextView) findView(R.id.dialog_app_upgrade_title);
        versionView = (TextView) findView(R.id.dialog_app_upgrade_version);
        tipView = (TextView) findView(R.id.dialog_app_upgrade_tip);
        yesButton = (TextView) findView(R.id.dialog_app_upgrade_yes);
        noButton = (TextView) findView(R.id.dialog_app_upgrade_no);

        versionView.setText(version);
        tipView.setText(tipMessage);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        noButton.setVisibility(hideCancel ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.dialog_app_upgrade_yes: {
                // No dismiss follows, so the dialog stays open after this call.
                AppHelper.openAppStore(context, updateUrl);
                break;
            }
            case R.id.dialog_app_upgrade_no:

                dismiss();
                break;
        }
    }

    private static class AppUpgradeDialogBuilder extends BaseDialogBuilder {
        boolean hideCancel;
        public String url;
        public String tip;
        public String version;

        public AppUpgradeDialogBuilder setHideCancel(boolean hideCancel) {

            this.hideCancel = hideCancel;
            return this;
        }

        public AppUpgradeDialogBuilder setUrl(String url) {

            this.url = url;
            return this;
        }

        public AppUpgradeDialogBuilder setTip(String tip) {

            this.tip = tip;
            return this;
        }

        public AppUpgradeDialogBuilder setVersion(String version) {

            this.version = version;
            return this;
        }

        public AppUpgradeDialogBuilder(Context context) {
            super(context);
        }

        @Override
        public BaseDialog create() {

            // Construct first, then bind: bindViews reads the fields that the constructor has just
            // set.
            AppUpgradeDialog dialog = new AppUpgradeDialog(this);
            dialog.bindViews();
            return dialog;
        }
    }
}
