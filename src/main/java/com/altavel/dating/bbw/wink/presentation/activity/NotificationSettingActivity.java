/*
 * Lets the user turn notifications for new matches, new messages and topic news on or off. The
 * three switches start from the NotificationSetting held by UserProfileManager. Every toggle then
 * does three things: it updates that in-memory setting, stores "true" or "false" under the
 * "notification_setting" group of the app's preference store, and posts the new value to
 * "settings/push_set".
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.model.NotificationSetting;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.loopj.android.http.RequestParams;

public class NotificationSettingActivity extends ToolbarActivity implements CompoundButton.OnCheckedChangeListener {
    private Switch matchSwitch;
    private Switch messageSwitch;
    private Switch topicSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setting_notification);

        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.notifications);

        // Listeners are attached before loadSettings runs. Any setChecked there that changes a
        // switch's state therefore passes through onCheckedChanged, which saves and posts that
        // value.
        initSwitches();
        loadSettings();
    }

    private void initSwitches() {
        matchSwitch = findViewById(R.id.setting_notification_new_matches);
        matchSwitch.setOnCheckedChangeListener(this);
        messageSwitch = findViewById(R.id.setting_notification_new_messages);
        messageSwitch.setOnCheckedChangeListener(this);
        topicSwitch = findViewById(R.id.setting_notification_topic_news);
        topicSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Reads the in-memory setting, not the preference store, so the switches show whatever
     * UserProfileManager currently holds.
     */
    private void loadSettings() {
        NotificationSetting setting = UserProfileManager.getInstance().getNotificationSetting();
        matchSwitch.setChecked(setting.isNewMatchNotification());
        messageSwitch.setChecked(setting.isNewMessageNotification());
        topicSwitch.setChecked(setting.isNewTopicNotification());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps each switch to one key, used both for the stored preference and for the server
        // field. The topic switch uses the key "moment", not "topic".
        switch (buttonView.getId()) {
            case R.id.setting_notification_new_matches:
                UserProfileManager.getInstance().getNotificationSetting().setNewMatchNotification(isChecked);
                BBWinkApp.getPreferenceStore().putString("notification_setting", "match", isChecked ? "true" : "false");
                pushSetting("match", isChecked);
                break;
            case R.id.setting_notification_new_messages:
                UserProfileManager.getInstance().getNotificationSetting().setNewMessageNotification(isChecked);
                BBWinkApp.getPreferenceStore().putString("notification_setting", "message", isChecked ? "true" : "false");
                pushSetting("message", isChecked);
                break;
            case R.id.setting_notification_topic_news:
                UserProfileManager.getInstance().getNotificationSetting().setNewTopicNotification(isChecked);
                BBWinkApp.getPreferenceStore().putString("notification_setting", "moment", isChecked ? "true" : "false");
                pushSetting("moment", isChecked);
                break;
        }
    }

    /**
     * Sends the user's id and a single field named by type, set to "1" or "0". No callback is
     * given, so the result of the request is not handled here.
     */
    private void pushSetting(String type, boolean enabled) {
        RequestParams params = new RequestParams();
        params.put("uid", UserProfileManager.getInstance().getUserInfo().getId());
        params.put(type, enabled ? "1" : "0");
        ApiClient.getInstance().postWithoutContext("settings/push_set", params, null);
    }
}
