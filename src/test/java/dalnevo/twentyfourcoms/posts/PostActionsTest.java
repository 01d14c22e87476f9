/*
 * Exercises the actions on the seed post Streetlight broken, from its row in the main list or from
 * its PostActivity: comment and reply, like, follow, rate, vote and flag. openPost keeps the main
 * screen and the list in fields, so a test can go back to the list and open the post again. Each
 * action is checked through its toast and what the screen shows afterwards. Flagging also calls
 * the server directly with asUser to add a comment as the other user.
 */
package dalnevo.twentyfourcoms.posts;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Test;

import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.PostActivity;
import dalnevo.twentyfourcoms.library.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Commenting and replying, liking, following, rating, voting and flagging, on the
 * seed's post "Streetlight broken" (Anna's, rateable, with two choices).
 */
public class PostActionsTest extends PostsTestBase {

    private static final String POST = "Streetlight broken";

    private MainActivity mMain;
    private RecyclerView mList;

    /**
     * Stores the main screen and the list in fields that voteInMultipleChoice reuses after going
     * back.
     */
    private PostActivity openPost(String email, String password) throws Exception {
        mMain = startLoggedIn(email, password);
        mList = openPosts(mMain);
        click(waitForRow(mList, POST));
        return follow(mMain, PostActivity.class);
    }

    private static ViewGroup comments(PostActivity post) {
        return (ViewGroup) post.findViewById(R.id.layoutComments);
    }

    @Test
    public void commentAndReply() throws Exception {
        PostActivity post = openPost(ADMIN, ADMIN_PASSWORD);
        type(post.findViewById(R.id.editTextComment), "I will call the council.");
        click(post.findViewById(R.id.buttonSend));
        // The comment shows once the server round trip ends; the comment layout is empty before
        // that.
        waitFor("the comment", () -> comments(post).getChildCount() == 1);
        assertEquals(post.getString(R.string.message_placecomment_succes), lastToast());
        assertEquals("I will call the council.", text(comments(post).getChildAt(0), R.id.textViewMessage));

        // A reply goes through the comment's popup menu and a dialog. It is listed right after its
        // comment, under the replier's nickname.
        click(comments(post).getChildAt(0).findViewById(R.id.imageViewMenu));
        popupItem(R.string.menu_title_reply);
        AlertDialog reply = dialog();
        type(reply.findViewById(R.id.editTextComment), "Thanks!");
        click(reply.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("the reply under the comment", () -> comments(post).getChildCount() == 2);
        assertEquals("Thanks!", text(comments(post).getChildAt(1), R.id.textViewMessage));
        assertEquals("Admin", text(comments(post).getChildAt(1), R.id.textViewNickname));
        // Sending a reply closes its dialog.
        assertFalse(reply.isShowing());
    }

    @Test
    public void emptyCommentIsRefusedAndTheDialogStays() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        RecyclerView list = openPosts(main);
        // The comment icon in the list row opens a dialog straight away, without opening the post
        // screen.
        click(waitForRow(list, POST).findViewById(R.id.imageViewComments));
        AlertDialog dialog = dialog();
        // With nothing typed, the positive button shows a toast and keeps the dialog open for
        // another try.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(main.getString(R.string.message_placecomment_nocomment), lastToast());
        assertTrue(dialog.isShowing());

        type(dialog.findViewById(R.id.editTextComment), "Still dark tonight.");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        waitForToast(R.string.message_placecomment_succes);
        assertFalse(dialog.isShowing());
        // The row's comment count changes to 1 without the list being reopened.
        assertEquals("1", text(row(list, POST), R.id.textViewComments));
    }

    @Test
    public void likeAndUnlike() throws Exception {
        PostActivity post = openPost(ADMIN, ADMIN_PASSWORD);
        // The same icon toggles: the first click likes the post (count 1) and the second takes the
        // like back (count 0).
        click(post.findViewById(R.id.imageViewLike));
        waitForToast(R.string.message_likereport_success);
        assertEquals("1", text(post, R.id.textViewLike));
        click(post.findViewById(R.id.imageViewLike));
        waitForToast(R.string.message_dislikereport_success);
        assertEquals("0", text(post, R.id.textViewLike));
    }

    @Test
    public void followAndUnfollow() throws Exception {
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        RecyclerView list = openPosts(main);
        // Following is set from the list row, then seen on the post screen as the enabled icon;
        // clicking there clears it.
        click(waitForRow(list, POST).findViewById(R.id.imageViewFavorite));
        waitForToast(R.string.message_subscribereport_success);

        click(row(list, POST));
        PostActivity post = follow(main, PostActivity.class);
        // Checks which drawable resource the image was made from, because the follow state shows
        // only through the icon.
        assertEquals(R.drawable.icon_favorite_enabled,
                shadowOf(((android.widget.ImageView) post.findViewById(R.id.imageViewFavorite)).getDrawable()).getCreatedFromResId());
        click(post.findViewById(R.id.imageViewFavorite));
        waitForToast(R.string.message_unsubscribereport_success);
        assertEquals(R.drawable.icon_favorite,
                shadowOf(((android.widget.ImageView) post.findViewById(R.id.imageViewFavorite)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void ratePost() throws Exception {
        PostActivity post = openPost(ADMIN, ADMIN_PASSWORD);
        // Tapping the rating icon brings up the bar, and setting it to 4 stars sends the rating.
        // After that the bar is removed and the average reads 4.00, formatted in the default
        // locale.
        click(post.findViewById(R.id.imageViewRating));
        ((RatingBar) post.findViewById(R.id.ratingBar)).setRating(4);
        waitForToast(R.string.message_rating_success);
        assertNull(post.findViewById(R.id.ratingBar));
        assertEquals(String.format("%.02f", 4f), text(post, R.id.textViewRating));
    }

    @Test
    public void voteInMultipleChoice() throws Exception {
        PostActivity post = openPost(ADMIN, ADMIN_PASSWORD);
        ViewGroup choices = (ViewGroup) post.findViewById(R.id.layoutMultipleChoiceItems);
        // Votes for the second choice, then leaves and reopens the post, so the checkbox state is
        // read back from the server and not from the open screen.
        click(choices.getChildAt(1).findViewById(R.id.checkBoxSelection));
        waitForToast(R.string.message_sendmcselection_success);
        post.onBackPressed();

        click(row(mList, POST));
        PostActivity again = follow(mMain, PostActivity.class);
        ViewGroup shown = (ViewGroup) again.findViewById(R.id.layoutMultipleChoiceItems);
        assertFalse(((CheckBox) shown.getChildAt(0).findViewById(R.id.checkBoxSelection)).isChecked());
        assertTrue(((CheckBox) shown.getChildAt(1).findViewById(R.id.checkBoxSelection)).isChecked());
    }

    @Test
    public void flagPostAndComment() throws Exception {
        // Flags the same post twice; the second attempt is answered as already flagged.
        PostActivity post = openPost(ANNA, ANNA_PASSWORD);
        click(post.findViewById(R.id.imageViewMenu));
        popupItem(R.string.menu_title_report);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitForToast(R.string.message_reportpost_success);
        click(post.findViewById(R.id.imageViewMenu));
        popupItem(R.string.menu_title_report);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitForToast(R.string.message_reportpost_alreadyrreported);

        // A comment on my own post that I flag is taken away
        int postID = asUser(ANNA, ANNA_PASSWORD, "getPostHeaders", new JSONObject().put("postID", 0).put("limit", 1))
                .getJSONArray("data").getJSONObject(0).getInt("postID");
        asUser(ADMIN, ADMIN_PASSWORD, "createReportComment", new JSONObject().put("parentCommentID", 0)
                .put("comment", "Buy a torch!").put("reportID", postID));
        // The refresh button appears after the comment was added elsewhere, and clicking it loads
        // the comment.
        waitFor("the refresh button", () -> post.findViewById(R.id.buttonRefresh).getVisibility() == View.VISIBLE);
        click(post.findViewById(R.id.buttonRefresh));
        waitFor("the comment", () -> comments(post).getChildCount() == 1);
        View row = comments(post).getChildAt(0);
        click(row.findViewById(R.id.imageViewMenu));
        popupItem(R.string.menu_title_report);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitForToast(R.string.message_reportcomment_success);
        assertEquals(0, comments(post).getChildCount());
    }
}
