/*
 * Shows a bottom-sheet prompt for the first open profile question and posts the picked answer to
 * the profile endpoint. showProfilePrompt takes the question from the app-wide queue and fills the
 * sheet's title and option list from the question's resources. On a tap it closes the sheet, drops
 * the question from the queue and calls saveAnswer. saveAnswer sends the user id with the
 * key/value pair and refreshes the locally held profile only if the server answers with success.
 */
package com.altavel.dating.bbw.wink.presentation.view.dialog;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.ProfileQuestionQueue;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.PanelLayoutHolder;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Prompts that ask the user to complete the profile.
 */
public class PromptDialogs {

    /**
     * Asks the first open profile question. The picked option (1-based, like the profile codes) is
     * saved to the profile, the question leaves the queue and the local profile is refreshed.
     */
    public static void showProfilePrompt(Context context) {
        ProfileQuestionQueue queue = BBWinkApp.getProfileQuestions();
        ProfileQuestionQueue.ProfileQuestion question = queue.getFirstQuestion();
        // No open question means no sheet is built.
        if (question == null) {
            return;
        }
        BaseDialog dialog = new BaseDialog.BaseDialogBuilder(context)
                .setCancelable(true)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_profile_prompt))
                .setGravity(BaseDialog.DialogGravity.BOTTOM)
                .setBackgroundColor(android.R.color.white)
                .setOnClickListener((baseDialog, view) -> {
                    // Only the close view dismisses the sheet. Other clicks routed to this
                    // listener do nothing.
                    if (view.getId() == R.id.profile_prompt_close) {
                        baseDialog.dismiss();
                    }
                })
                .create();
        ((TextView) dialog.findView(R.id.profile_prompt_question)).setText(question.questionRes);
        ListView options = (ListView) dialog.findView(R.id.profile_prompt_options);
        // The option strings come from the question's array resource, in resource order, which
        // fixes the position-to-answer mapping below.
        options.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                context.getResources().getStringArray(question.optionsRes)));
        options.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            // The question leaves the queue before the server answers, so a failed save does not
            // bring it back. The failure is only logged.
            queue.removeQuestion(question);
            // List positions start at 0 and answers at 1, so the third option (position 2) is
            // saved as 3.
            saveAnswer(question.key, position + 1);
        });
        dialog.show();
    }

    private static void saveAnswer(String key, int value) {
        RequestParams params = new RequestParams();
        // The current user's id goes with every save, so the profile must be loaded before a
        // prompt is answered.
        params.put("uid", UserProfileManager.getInstance().getUserInfo().getId());
        params.put(key, value);
        ApiClient.getInstance().postWithoutContext("base/profile", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject object) {
                // The local profile is refreshed only after the server has accepted the value.
                ProfileHelper.refreshUserProfile();
            }

            @Override
            public void onError(JSONObject object) {
                // The error body is written to the log with the key that failed.
                Log.e("ProfilePrompt", "Saving " + key + " failed: " + object);
            }
        });
    }
}
