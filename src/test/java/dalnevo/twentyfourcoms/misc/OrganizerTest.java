package dalnevo.twentyfourcoms.misc;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;


import dalnevo.twentyfourcoms.library.ImageActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.OrganizerItemActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.fragments.OrganizerFragment;
import replacement.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 53 and 54: the organizer, current and archive, and an agenda item with its attachments.
 */
public class OrganizerTest extends MiscTestBase {

    static RecyclerView list(MainActivity main) {
        return (RecyclerView) page(main).getView().findViewById(R.id.recyclerViewAgenda);
    }

    @Test
    public void browseCurrentAndArchiveAndOpenAnItem() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        openMore(main, R.string.navigation_organizer);
        OrganizerFragment organizer = (OrganizerFragment) page(main);
        waitFor("the agenda", () -> list(main).getAdapter().getItemCount() == 1);
        assertEquals("Residents' evening", text(row(list(main), 0), R.id.textViewSubject));

        shadowOf(main).clickMenuItem(R.id.menu_archive);
        assertEquals(0, list(main).getAdapter().getItemCount());
        shadowOf(main).clickMenuItem(R.id.menu_current);
        assertEquals(1, list(main).getAdapter().getItemCount());

        click(row(list(main), 0));
        OrganizerItemActivity item = follow(main, OrganizerItemActivity.class);
        assertEquals("Everyone is welcome at the community centre.", ((TextView) item.findViewById(R.id.textViewBody)).getText().toString());
        LinearLayout attachments = (LinearLayout) item.findViewById(R.id.layoutAttachments);
        assertEquals(2, attachments.getChildCount());
        click(attachments.getChildAt(0));
        ImageActivity image = follow(item, ImageActivity.class);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) image.findViewById(R.id.imageView)).getDrawable();
        assertEquals(240, shown.getBitmap().getWidth());
    }
}
