/*
 * Exercises the social feed against Firestore and the app's screens, using one delivered order,
 * o1, created in setUp as the post every test acts on. feed launches the drawer straight onto the
 * feed container, and firstPost picks the first rendered row that has a like button. Tests click
 * that row's controls and then check both the screen and the documents written under orders/o1.
 * Reopening the feed with feed() shows whether a state was stored or only held by the old screen.
 */
package project.iobird.menutiumandroid.flows;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.auth.AppUtils;
import app.screens.FeedContainerFragment;
import app.screens.ReactionUsersFragment;
import app.screens.SingleOrderFragment;
import project.iobird.menutium.R;
import project.iobird.menutiumandroid.AppRun;
import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.OtherUserProfileFragment;
import project.iobird.menutiumandroid.PostsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Social feed: public posts, likes, comments, people who liked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedTest {
    @Before
    public void setUp() throws Exception {
        AppRun.freshStartSignedIn();
        // Each test works on order o1 of store s1, marked delivered and dated an hour before now;
        // this order is the post the feed shows.
        AfterOrderTest.order("o1", "s1", "Pizzeria Carthage", 7, "delivered", System.currentTimeMillis() - 3600000L);
    }

    /**
     * Launches with the feed's class name in FRAGMENT_LAUNCHED and fails at once if the feed
     * container did not come up. It is static so other tests can reuse it.
     */
    static AppRun feed() throws Exception {
        AppRun run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)
                .putExtra("FRAGMENT_LAUNCHED", FeedContainerFragment.class.getName())).settle(5000);
        assertNotNull(run.fragment(FeedContainerFragment.class));
        return run;
    }

    /**
     * Skips rows without a like button, so only post rows count. Only children the RecyclerView
     * has laid out are searched, and if none match it throws an AssertionError rather than
     * returning null.
     */
    static View firstPost(AppRun run) {
        RecyclerView posts = run.fragment(PostsFragment.class).getView().findViewById(R.id.list);
        for (int i = 0; i < posts.getChildCount(); i++) {
            if (posts.getChildAt(i).findViewById(R.id.btn_like) != null) return posts.getChildAt(i);
        }
        throw new AssertionError("no post shown");
    }

    @Test
    public void publicPostsAreShownAndLiked() throws Exception {
        AppRun run = feed();
        View post = firstPost(run);
        assertEquals("Amira Ben Salah", ((TextView) post.findViewById(R.id.text_post_author_name)).getText().toString());
        post.findViewById(R.id.btn_like).performClick();
        run.settle(2000);
        // A like is stored as one reaction document keyed by the liker's uid, with type heart.
        DocumentSnapshot reaction = AppRun.await(FirebaseFirestore.getInstance().collection("orders").document("o1").collection("Reactions").document("user-amira").get());
        assertEquals("heart", reaction.get("type"));
        assertEquals("1", ((TextView) firstPost(run).findViewById(R.id.text_likes_count)).getText().toString());

        // Tapping the likes count opens the list of users who reacted; its first row is the liker.
        firstPost(run).findViewById(R.id.text_likes_count).performClick();
        run.settle(3000);
        RecyclerView likers = run.fragment(ReactionUsersFragment.class).getView().findViewById(R.id.searchList);
        assertEquals("Amira Ben Salah", ((TextView) likers.getChildAt(0).findViewById(R.id.search_user_name)).getText().toString());

        // The server keeps the order's hearts: the feed opened again still shows the like.
        View again = firstPost(feed());
        assertEquals("1", ((TextView) again.findViewById(R.id.text_likes_count)).getText().toString());
        assertEquals(R.drawable.post_liked, shadowOf(((ImageView) again.findViewById(R.id.btn_like)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anotherUsersPostOpensTheirProfileWithTheirPublicPosts() throws Exception {
        Map<String, Object> sami = new HashMap<>();
        // A profile without a photo still shows its name.
        sami.put("name", "Sami Trabelsi");
        FirebaseFirestore.getInstance().collection("users_profiles").document("user-sami").set(sami);
        // Rewrites o1's author fields to another uid and name, so that tapping the author leads to
        // a different user's profile.
        Map<String, Object> post = new HashMap<>();
        post.put("user_uid", "user-sami");
        post.put("user_name", "Sami Trabelsi");
        FirebaseFirestore.getInstance().collection("orders").document("o1").update(post);
        AppRun run = feed();
        // Tapping the author name opens that user's profile, whose list starts with the profile
        // row holding the name.
        firstPost(run).findViewById(R.id.text_post_author_name).performClick();
        run.settle(4000);
        OtherUserProfileFragment profile = run.fragment(OtherUserProfileFragment.class);
        assertNotNull(profile);
        RecyclerView rows = profile.getView().findViewById(R.id.list);
        assertEquals("Sami Trabelsi", ((TextView) rows.getChildAt(0).findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void commentsArePostedOnTheOrder() throws Exception {
        AppRun run = feed();
        // The comment button opens the single-order screen, where comments are typed and listed.
        firstPost(run).findViewById(R.id.btn_comment).performClick();
        run.settle(3000);
        assertNotNull(run.fragment(SingleOrderFragment.class));
        ((TextView) run.view(R.id.text_comment_text)).setText("Best pizza in town");
        run.click(R.id.button_comment_send).settle(3000);
        // Exactly one document under Comments shows that the send was stored once.
        List<DocumentSnapshot> comments = AppRun.await(FirebaseFirestore.getInstance().collection("orders").document("o1").collection("Comments").get()).getDocuments();
        assertEquals(1, comments.size());
        assertEquals("Best pizza in town", comments.get(0).get("text"));
        RecyclerView shown = run.view(R.id.recycler_post_comments);
        assertEquals("Best pizza in town", ((TextView) shown.getChildAt(0).findViewById(R.id.text_comment_text)).getText().toString());

        // Back from the author's profile, the comments are shown again.
        run.click(R.id.text_post_author_name).settle(3000);
        run.activity().onBackPressed();
        run.settle(3000);
        shown = run.view(R.id.recycler_post_comments);
        assertEquals("Best pizza in town", ((TextView) shown.getChildAt(0).findViewById(R.id.text_comment_text)).getText().toString());
        // The comments count on a newly opened feed comes from the stored order, not from the
        // screen that was just left.
        assertEquals("1", ((TextView) firstPost(feed()).findViewById(R.id.text_comments_count)).getText().toString());
    }

    @Test
    public void aVisitorWithoutAProfileIsAskedForOneBeforeAHeart() throws Exception {
        // A fresh anonymous sign-in gives a user with no profile.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInAnonymously();
        AppRun run = feed();
        firstPost(run).findViewById(R.id.btn_comment).performClick();
        run.settle(3000);
        // The heart is tapped on the single-order screen. It must be refused with the edit-profile
        // prompt, write no reaction and leave the count at 0.
        run.click(R.id.btn_like).settle(2000);
        assertEquals(run.activity().getString(R.string.please_edit_profile), ((TextView) run.view(R.id.message_bar)).getText().toString());
        assertTrue(AppRun.await(FirebaseFirestore.getInstance().collection("orders").document("o1").collection("Reactions").get()).isEmpty());
        assertEquals("0", ((TextView) run.view(R.id.text_likes_count)).getText().toString());
    }
}
