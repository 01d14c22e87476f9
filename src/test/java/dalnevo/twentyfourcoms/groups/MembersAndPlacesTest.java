/*
 * Follows ANNA into the one group that user belongs to and checks the users and points-of-interest
 * tabs, from each list to the activity a row opens. Lists fill asynchronously, so row counts are
 * awaited before rows are found by their text, and detail activities are taken with follow.
 */
package dalnevo.twentyfourcoms.groups;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.POIActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.UserActivity;
import dalnevo.twentyfourcoms.library.fragments.GroupFragment;

import static org.junit.Assert.assertEquals;

public class MembersAndPlacesTest extends GroupsTestBase {

    /** The group's members are listed and a member's profile opens. */
    @Test
    public void membersAndProfile() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        GroupFragment group = openGroup(main, openGroups(main, 1), "Neighbourhood Watch North");
        RecyclerView users = (RecyclerView) openTab(group.getView(), R.string.title_users).getView().findViewById(R.id.recyclerViewUsers);
        // One row: the logged-in user is not listed among the members.
        waitFor("the other member", () -> users.getChildCount() == 1);
        click(row(users, R.id.textViewUsername, "Admin"));
        UserActivity user = follow(main, UserActivity.class);
        TextView lastName = (TextView) user.findViewById(R.id.editTextLastname);
        // Profile fields fill after the activity opens, so the last name is awaited before the
        // other fields are read.
        waitFor("the profile", () -> lastName.getText().toString().equals("Admin"));
        assertEquals("Alex", ((TextView) user.findViewById(R.id.editTextFirstname)).getText().toString());
        assertEquals("12-04-1980", ((TextView) user.findViewById(R.id.textViewBirthDay)).getText().toString());
    }

    /** The points of interest are listed and searched; one opens with its map, image and file. */
    @Test
    public void pointsOfInterest() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        GroupFragment group = openGroup(main, openGroups(main, 1), "Neighbourhood Watch North");
        RecyclerView pois = (RecyclerView) openTab(group.getView(), R.string.title_pois).getView().findViewById(R.id.recyclerViewPOI);
        waitFor("the places", () -> pois.getChildCount() == 2);
        // Idles so the toolbar's search item exists before its query is set.
        idle();
        Toolbar toolbar = (Toolbar) group.getView().findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("centre", false);
        // The query centre narrows the two places to one.
        waitFor("the search", () -> pois.getChildCount() == 1);
        click(row(pois, R.id.textViewTitle, "Community centre"));
        POIActivity poi = follow(main, POIActivity.class);
        assertEquals("Meeting point for patrols.", ((TextView) poi.findViewById(R.id.textViewDescription)).getText().toString());
        // One media page means the place has one image.
        assertEquals(1, ((ViewPager) poi.findViewById(R.id.pagerMedia)).getAdapter().getCount());
        ViewGroup files = (ViewGroup) poi.findViewById(R.id.layoutAttachments);
        assertEquals("opening-hours.txt", ((TextView) files.getChildAt(0).findViewById(R.id.textViewAttachmentName)).getText().toString());
        List<LatLng> markers = new ArrayList<>();
        ((MapView) poi.findViewById(R.id.mapViewLocation)).getMapAsync((GoogleMap map) -> markers.addAll(map.getMarkerPositions().values()));
        // The markers are read right after getMapAsync, so the callback must have run by then.
        // Each coordinate is compared within 1e-9.
        assertEquals(52.0921, markers.get(0).latitude, 1e-9);
        assertEquals(5.1190, markers.get(0).longitude, 1e-9);
    }
}
