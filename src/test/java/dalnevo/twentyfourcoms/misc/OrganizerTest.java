/*
 * Tests the organizer page as ANNA. The server's default seed gets one extra finished agenda item
 * so that the archive has content. The test browses the current and archive lists, opens an item,
 * and views its first attachment. It also checks the count shown in the More entry before and
 * after opening an item. A separate test shows that a failed refresh reports the failure and keeps
 * the loaded list.
 */
package dalnevo.twentyfourcoms.misc;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dalnevo.twentyfourcoms.library.FileCacher;
import dalnevo.twentyfourcoms.library.ImageActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.OrganizerItemActivity;
import dalnevo.twentyfourcoms.library.R;
import replacement.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The organizer, current and archive, and an agenda item with its attachments.
 */
public class OrganizerTest extends MiscTestBase {

    /**
     * Reads the list from whichever page is open, so it must be called while the organizer is
     * showing.
     */
    static RecyclerView list(MainActivity main) {
        return (RecyclerView) page(main).getView().findViewById(R.id.recyclerViewAgenda);
    }

    /**
     * Switches to the More tab and returns the text of the menu entry at this position. The tests
     * read position 2 for the organizer entry, whose unread count appears in parentheses.
     */
    static String moreEntry(MainActivity main, int position) {
        openTab(main, R.string.navigation_more);
        return ((TextView) ((ViewGroup) navigation(main).getActiveFragment().getView().findViewById(R.id.layoutMenuItems)).getChildAt(position)).getText().toString();
    }

    @Test
    public void browseCurrentAndArchiveAndOpenAnItem() throws Exception {
        // The default seed is parsed and extended with agenda 3 with status "Done", which must
        // land only in the archive.
        JSONObject seed = new JSONObject(ReplacementServer.readSeed(ReplacementServer.DEFAULT_SEED));
        seed.getJSONArray("agendas").put(new JSONObject().put("agendaID", 3).put("siteID", 1).put("subject", "Spring clean-up")
                .put("body", "Thanks to all who helped.").put("status", new JSONObject().put("statusID", 3).put("description", "Done"))
                .put("duedate", "2020-03-01T10:00:00").put("createdate", "2020-02-01T09:00:00").put("attachments", new JSONArray()));
        // The server is reset before login so the app's first load already sees the extra item.
        mServer.reset(seed.toString());
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        // Only the open agenda item is counted, so the count is 1 and not 2.
        assertEquals("Organizer (1)", moreEntry(main, 2));

        openMore(main, R.string.navigation_organizer);
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals("Residents' evening", text(row(list(main), 0), R.id.textViewSubject));
        // The archive menu action switches the list to the finished item. The current action
        // switches it back before row 0 is clicked.
        shadowOf(main).clickMenuItem(R.id.menu_archive);
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals("Spring clean-up", text(row(list(main), 0), R.id.textViewSubject));
        shadowOf(main).clickMenuItem(R.id.menu_current);

        click(row(list(main), 0));
        OrganizerItemActivity item = follow(main, OrganizerItemActivity.class);
        assertEquals("Everyone is welcome at the community centre.", text(item.getWindow().getDecorView(), R.id.textViewBody));
        assertEquals("Neighbourhood Watch North", text(item.getWindow().getDecorView(), R.id.textViewGroupName));
        ViewGroup attachments = (ViewGroup) item.findViewById(R.id.layoutAttachments);
        // The seeded item has two attachments, and the first is the image opened below.
        assertEquals(2, attachments.getChildCount());
        click(attachments.getChildAt(0));
        ImageActivity image = follow(item, ImageActivity.class);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) image.findViewById(R.id.imageView)).getDrawable();
        // A width of 240 shows the picture was decoded into a bitmap, not left as a placeholder.
        assertEquals(240, shown.getBitmap().getWidth());
        // With local file storage left at its default, the viewed image is also cached under its
        // file name.
        assertNotNull(FileCacher.getAgendaPicture(item, "agenda1.jpg"));

        // After the item has been viewed and the test returns to the main screen, the More entry
        // must drop its count.
        main.onBackPressed();
        idle();
        assertEquals("Organizer", moreEntry(main, 2));
    }

    @Test
    public void failedRefreshSaysSoAndKeepsTheList() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        openMore(main, R.string.navigation_organizer);
        // the server restarts: the app's session is no longer known
        mServer.reset(ReplacementServer.readSeed(ReplacementServer.DEFAULT_SEED));
        // The refresh now sends a session the reset server does not know, so the load fails.
        swipeRefresh(page(main).getView().findViewById(R.id.swipe_container));
        // The failure is reported only as a toast, read here through lastToast().
        waitFor("the failure message", () -> main.getString(R.string.message_getagenda_fail).equals(lastToast()));
        // The list keeps the one item it loaded before the failure.
        assertEquals(1, list(main).getAdapter().getItemCount());
    }
}
