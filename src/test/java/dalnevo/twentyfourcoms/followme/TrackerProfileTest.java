/*
 * Checks who may edit a tracker's profile, opened from the Trackers tab of Neighbourhood Watch
 * North, under Robolectric. openTrackerProfile waits for Anna's row, clicks it, follows into the
 * profile activity and waits until its progress bar is hidden. That way every field holds loaded
 * data before a test reads it. Anna, as the tracker's owner, can switch to editing through the
 * toolbar and save, while ADMIN sees the same profile without an edit item.
 */
package dalnevo.twentyfourcoms.followme;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import org.junit.Test;

import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.TrackerProfileActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Both tests open Anna's tracker; they differ only in which user is logged in.
 */
public class TrackerProfileTest extends FollowMeTestBase {

    private TrackerProfileActivity openTrackerProfile(MainActivity main, RecyclerView trackers) throws Exception {
        waitFor("Anna's tracker", () -> row(trackers, R.id.textViewTrackerName, "Anna") != null);
        click(row(trackers, R.id.textViewTrackerName, "Anna"));
        TrackerProfileActivity profile = follow(main, TrackerProfileActivity.class);
        // Checking fields before the progress bar hides could read empty, unloaded values.
        waitFor("the profile to load", () -> !profile.findViewById(R.id.progressBar).isShown());
        return profile;
    }

    /** The owner edits their tracker's profile from the group's Trackers tab, and it is kept. */
    @Test
    public void ownerEditsTrackerProfile() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        RecyclerView trackers = openGroupTab(main, "Neighbourhood Watch North", R.string.title_trackers).getView().findViewById(R.id.recyclerViewUsers);
        TrackerProfileActivity profile = openTrackerProfile(main, trackers);
        EditText city = profile.findViewById(R.id.editTextCity);
        // The city field starts disabled and becomes editable only after the edit menu action.
        assertFalse(city.isEnabled());
        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_edit, 0);
        assertTrue(city.isEnabled());
        type(city, "Southtown");
        click(profile.findViewById(R.id.buttonSave));
        waitFor("the saved message", () -> profile.getString(R.string.message_trackerprofile_updatesuccessful).equals(lastToast()));

        // Opening the profile again from the same list loads it anew, so the city shown proves the
        // save reached the store.
        TrackerProfileActivity again = openTrackerProfile(main, trackers);
        // getText returns an Editable, hence contentEquals instead of equals.
        assertTrue("Southtown".contentEquals(((EditText) again.findViewById(R.id.editTextCity)).getText()));
    }

    /** Only the tracker's owner gets the edit item. */
    @Test
    public void othersSeeTrackerProfileReadOnly() throws Exception {
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        RecyclerView trackers = openGroupTab(main, "Neighbourhood Watch North", R.string.title_trackers).getView().findViewById(R.id.recyclerViewUsers);
        TrackerProfileActivity profile = openTrackerProfile(main, trackers);
        // findItem returns null here, so the edit item is left out of the menu rather than merely
        // hidden.
        assertNull(((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_edit));
        assertFalse(profile.findViewById(R.id.editTextCity).isEnabled());
    }
}
