/*
 * Checks the post form's send action: with neither text nor photo it shows a snackbar and stays
 * open, and with a photo alone it posts and closes. The posted moment is then read back from the
 * server by the author's uid.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.presentation.activity.PostBlogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

/** The post form's check: nothing to post is refused on the form; a photo alone is a post. */
@RunWith(StandinRunner.class)
public class PostFormTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void needsTextOrPhoto() throws Exception {
        String token = Host.member("form.ann@example.com", "secretpf", 1, "FormAnn");
        // Media and camera permissions are granted up front so MomentPostTest.addPhoto can pick a
        // photo.
        Host.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        Activity home = Host.signIn("form.ann@example.com", "secretpf");
        Activity post = Host.start(PostBlogActivity.class, new Intent(home, PostBlogActivity.class));

        shadowOf(post).clickMenuItem(R.id.action_send);
        Host.idle(100);
        TextView tip = post.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(post.getString(R.string.content_or_image_empty), tip.getText().toString());
        // The extra second gives the refused send time to finish the screen if it were going to;
        // it must still be open.
        Host.idle(1000);
        assertFalse(post.isFinishing());

        MomentPostTest.addPhoto(post, R.id.photo_options_choose);
        shadowOf(post).clickMenuItem(R.id.action_send);
        Host.waitUntil("posted", post::isFinishing);
        String uid = Standins.backend().account("form.ann@example.com").uid;
        JSONObject m = Host.api(token, "moment/user", "query_uid", uid).getJSONArray("moments").getJSONObject(0);
        // A photo-only post is stored with empty text and exactly one photo.
        assertEquals("", m.getString("text"));
        assertEquals(1, m.getJSONArray("photo_new").length());
    }
}
