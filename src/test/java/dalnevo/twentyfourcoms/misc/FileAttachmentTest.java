/*
 * Checks that tapping a file attachment downloads the file and opens it in a viewer, that later
 * taps open the stored copy, and that a refused download shows an error and opens nothing. opened
 * waits for the ACTION_VIEW intent and reads the file at its path. notifications counts the posted
 * notifications, which stays at one when a second tap reuses the stored file. Attachments are
 * reached on an agenda item and on a place of the first group.
 */
package dalnevo.twentyfourcoms.misc;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.OrganizerItemActivity;
import dalnevo.twentyfourcoms.library.POIActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.fragments.GroupFragment;
import replacement.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Open or download a file attachment.
 */
public class FileAttachmentTest extends MiscTestBase {

    /** The viewer the app asked for, and the text of the file it shows. */
    static String opened(Activity from) throws Exception {
        // A one-element array lets the lambda keep the intent it took, since a lambda cannot
        // assign a local variable.
        final Intent[] view = new Intent[1];
        // getNextStartedActivity removes what it returns, so each call to opened uses up one
        // viewer start.
        waitFor("a viewer", () -> (view[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("text/plain", view[0].getType());
        // The intent's data is a file URI, and its path is read straight from disk as UTF-8.
        return new String(Files.readAllBytes(new File(view[0].getData().getPath()).toPath()), StandardCharsets.UTF_8);
    }

    int notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void agendaFileDownloadsThenOpensFromStorage() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        OrganizerItemActivity item = openAgendaItem(main);
        ViewGroup attachments = (ViewGroup) item.findViewById(R.id.layoutAttachments);

        // The first tap on the second attachment row downloads the file before it is opened.
        click(attachments.getChildAt(1));
        assertEquals("Programme\n19:30 Welcome\n20:00 Patrol plans\n21:00 Close\n", opened(item));
        // The download toast is awaited after the viewer start has been consumed.
        waitFor("the download message", () -> "File downloaded".equals(lastToast()));
        // The download posts one notification.
        assertEquals(1, notifications());

        // The second tap shows the same text while the count stays at 1, so no new download ran.
        click(attachments.getChildAt(1));
        assertEquals("Programme\n19:30 Welcome\n20:00 Patrol plans\n21:00 Close\n", opened(item));
        assertEquals(1, notifications());
    }

    @Test
    public void poiFileOpensFromStorageOnceDownloaded() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        openTab(main, R.string.navigation_groups);
        RecyclerView groups = (RecyclerView) navigation(main).getActiveFragment().getView().findViewById(R.id.recyclerViewGroups);
        // The place is reached by position: the first group row, then tab index 1, where
        // GroupsTest shows the places tab comes second.
        click(row(groups, 0));
        GroupFragment group = (GroupFragment) page(main);
        TabLayout tabs = (TabLayout) group.getView().findViewById(R.id.sliding_tabs);
        tabs.getTabAt(1).select();
        idle();
        RecyclerView pois = (RecyclerView) group.getView().findViewById(R.id.recyclerViewPOI);
        click(row(pois, 0));
        POIActivity poi = follow(main, POIActivity.class);
        ViewGroup attachments = (ViewGroup) poi.findViewById(R.id.layoutAttachments);

        click(attachments.getChildAt(0));
        assertEquals("Opening hours: Monday to Friday, 9:00 to 17:00.\n", opened(poi));
        // Waiting for the download toast ensures the file is stored before the second tap.
        waitFor("the download message", () -> "File downloaded".equals(lastToast()));
        click(attachments.getChildAt(0));
        assertEquals("Opening hours: Monday to Friday, 9:00 to 17:00.\n", opened(poi));
        // One notification after two taps: the second tap opened the stored copy.
        assertEquals(1, notifications());
    }

    @Test
    public void refusedDownloadSaysSoAndOpensNothing() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        OrganizerItemActivity item = openAgendaItem(main);
        // the server restarts: the app's session is no longer known
        mServer.reset(ReplacementServer.readSeed(ReplacementServer.DEFAULT_SEED));
        // The tap comes after the reset, so the server refuses the download.
        click(((ViewGroup) item.findViewById(R.id.layoutAttachments)).getChildAt(1));
        // lastToast can be null before any toast, so it is checked before startsWith.
        waitFor("the error message", () -> lastToast() != null && lastToast().startsWith("Download error"));
        // No viewer was started and no notification was posted.
        assertNull(shadowOf(item).getNextStartedActivity());
        assertEquals(0, notifications());
    }
}
