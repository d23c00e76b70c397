/*
 * Ann posts a moment that Bob likes, so it starts with one like, then she opens her own moments
 * from the Me tab. A like from the row is checked both before and after its animation. The
 * moment's page then unlikes it, and the result comes back to the list through Host.returnResult.
 * assertLike reads the count text and the drawable the heart was created from; likes reads the
 * backend count.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The like count and state: a like counts once its animation has played, an unlike at once, and the state set on
 * the moment's page comes back to its row in the list.
 */
@RunWith(StandinRunner.class)
public class MomentLikeTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void likeThenUnlike() {
        String ann = Host.member("like.ann@example.com", "secretlk", 1, "LikeAnn");
        String bob = Host.member("like.bob@example.com", "secretlk", 2, "LikeBob");
        String momentId = Host.api(ann, "moment/post", "content", "Morning run").optString("moment_id");
        // Bob's like sets the starting count to 1, so Ann's like should take it to 2.
        Host.api(bob, "moment/like", "moment_id", momentId);
        HomeActivity home = Host.signIn("like.ann@example.com", "secretlk");
        Host.tab(home, 4);
        Host.click(home, R.id.account_my_moments_frame);
        Activity mine = Host.next(home);
        Host.idle(200);
        RecyclerView list = mine.findViewById(R.id.moment_list);
        Host.waitUntil("my moment", () -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.moment_like_num) != null);

        View row = list.getChildAt(0);
        row.findViewById(R.id.moment_like_action).performClick();
        // Straight after the tap, the count and the heart are still unchanged.
        assertLike(row, "1", R.drawable.main_heart);
        // 400 ms lets the like animation finish, after which both the count and the heart drawable
        // change.
        Host.idle(400);
        assertLike(row, "2", R.drawable.main_heart_d);
        Host.waitUntil("like stored", () -> likes(ann, momentId) == 2);

        row.findViewById(R.id.moment_comment_action).performClick();
        Activity detail = Host.next(mine);
        View header = detail.findViewById(R.id.moment_comment_moment_detail);
        assertLike(header, "2", R.drawable.main_heart_d);
        header.findViewById(R.id.moment_like_action).performClick();
        assertLike(header, "1", R.drawable.main_heart);
        detail.onBackPressed();
        // Back press followed by returnResult hands the page's result to the list screen, which
        // must redraw row 0 with a count of 1.
        Host.returnResult(detail, mine);
        assertLike(list.getChildAt(0), "1", R.drawable.main_heart);
        Host.waitUntil("unlike stored", () -> likes(ann, momentId) == 1);
    }

    private static void assertLike(View moment, String count, int icon) {
        assertEquals(count, ((TextView) moment.findViewById(R.id.moment_like_num)).getText().toString());
        ImageView heart = moment.findViewById(R.id.moment_like_icon);
        // Robolectric's drawable shadow records the resource id the drawable was created from, so
        // icons are compared by resource id.
        assertEquals(icon, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    /** The moment's like count at the backend. */
    static int likes(String token, String momentId) {
        return Host.api(token, "moment/detail", "moment_id", momentId).optJSONObject("moment").optInt("likes");
    }
}
