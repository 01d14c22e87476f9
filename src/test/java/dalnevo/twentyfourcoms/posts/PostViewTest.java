/*
 * Reads a seeded post the way a user would. The test adds a post with a location and one JPEG
 * attachment, has the other account comment on it through the server, then opens the post from the
 * list. It checks the text fields, the comment, the single map marker and, through the gallery
 * screen, the full-size image.
 */
package dalnevo.twentyfourcoms.posts;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import dalnevo.twentyfourcoms.library.AttachmentsActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.PostActivity;
import dalnevo.twentyfourcoms.library.R;

import static org.junit.Assert.assertEquals;

/**
 * Reading a post with its details, comments, images (gallery) and location map.
 */
public class PostViewTest extends PostsTestBase {

    @Test
    public void readPostWithCommentsImagesAndMap() throws Exception {
        JSONObject seed = seed();
        // The attachment is a 64 by 48 JPEG made in the test, so the gallery's bitmap can later be
        // checked for a width of 64.
        addPost(seed, 1, "Graffiti", "New graffiti on the bridge.")
                .put("location", new JSONObject().put("latitude", 52.091).put("longitude", 5.121))
                .put("attachments", attachment("bridge.jpg", jpeg(64, 48, 0xff1565c0)));
        mServer.reset(seed.toString());
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        // The comment goes on the first post the server returns with limit 1, which the test
        // expects to be Graffiti because the comment is then checked on that post.
        JSONArray newest = asUser(ADMIN, ADMIN_PASSWORD, "getPostHeaders",
                new JSONObject().put("postID", 0).put("limit", 1)).getJSONArray("data");
        asUser(ADMIN, ADMIN_PASSWORD, "createReportComment", new JSONObject().put("parentCommentID", 0)
                .put("reportID", newest.getJSONObject(0).getInt("postID")).put("comment", "Reported to the council."));

        click(waitForRow(openPosts(main), "Graffiti"));
        PostActivity post = follow(main, PostActivity.class);
        assertEquals("New graffiti on the bridge.", text(post, R.id.textViewMessage));
        assertEquals("Admin", text(post, R.id.textViewUser));
        assertEquals("Neighbourhood Watch North", text(post, R.id.textViewGroup));

        ViewGroup comments = (ViewGroup) post.findViewById(R.id.layoutComments);
        waitFor("the comment", () -> comments.getChildCount() == 1);
        assertEquals("Reported to the council.", text(comments.getChildAt(0), R.id.textViewMessage));
        assertEquals("Admin", text(comments.getChildAt(0), R.id.textViewNickname));

        List<LatLng> markers = new ArrayList<>();
        ((MapView) ((ViewGroup) post.findViewById(R.id.cardviewMapViewHolder)).getChildAt(0))
                .getMapAsync(map -> markers.addAll(map.getMarkerPositions().values()));
        assertEquals(1, markers.size());
        assertEquals(52.091, markers.get(0).latitude, 1e-9);
        assertEquals(5.121, markers.get(0).longitude, 1e-9);

        ViewPager images = (ViewPager) post.findViewById(R.id.pagerMedia);
        // The pager gets its page once the image has loaded, and clicking that page opens the
        // gallery.
        waitFor("the image", () -> images.getChildCount() == 1);
        click(images.getChildAt(0));
        AttachmentsActivity gallery = follow(post, AttachmentsActivity.class);
        ImageView shown = (ImageView) gallery.findViewById(R.id.imageView);
        // Waits until a bitmap is shown, then checks the full width of 64 and that the progress
        // bar is gone.
        waitFor("the full image", () -> shown.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, gallery.findViewById(R.id.progressBar).getVisibility());
    }
}
