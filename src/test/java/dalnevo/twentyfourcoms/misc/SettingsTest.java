/*
 * Tests the settings page as ANNA. Switching off image compression and local file storage and
 * picking the shortest location interval must all reach SettingsManager. Turning off
 * location-based service must clear the location service's static flag and hide the interval
 * spinner. Reopening the page must show every changed value. A second test shows that, with local
 * storage off, a viewed attachment image is not cached.
 */
package dalnevo.twentyfourcoms.misc;

import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;

import dalnevo.twentyfourcoms.library.FileCacher;
import dalnevo.twentyfourcoms.library.ImageActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.OrganizerItemActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SettingsManager;
import dalnevo.twentyfourcoms.library.TwentyFourLocationService;
import dalnevo.twentyfourcoms.library.fragments.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Change the app settings.
 */
public class SettingsTest extends MiscTestBase {

    /**
     * Each call opens the page from More, so after going back it yields a new view built from the
     * stored settings.
     */
    static View settings(MainActivity main) {
        openMore(main, R.string.navigation_settings);
        assertTrue(page(main) instanceof SettingsFragment);
        return page(main).getView();
    }

    /**
     * Moves the spinner to a position and lets the change take effect. The root view is measured
     * and laid out at 480 by 800, and the looper idled, because the spinner reports a new
     * selection to its listener only during layout.
     */
    static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        View root = spinner.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }

    @Test
    public void changeEachSettingAndSeeItKept() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        View page = settings(main);
        Switch compress = (Switch) page.findViewById(R.id.switchCompressImages);
        Switch store = (Switch) page.findViewById(R.id.switchStoreFilesLocally);
        Switch lbs = (Switch) page.findViewById(R.id.switchLBS);
        Spinner interval = (Spinner) page.findViewById(R.id.spinnerLocationInterval);
        // All three switches start on and the interval starts at 5 minutes, so each change below
        // is a real change.
        assertTrue(compress.isChecked() && store.isChecked() && lbs.isChecked());
        assertEquals("5 minutes", interval.getSelectedItem());

        click(compress);
        click(store);
        // Position 0 is "3 seconds", which SettingsManager stores as 3.
        choose(interval, 0);
        assertFalse(SettingsManager.getCompressImages(main));
        assertFalse(SettingsManager.getStoreFiles(main));
        assertEquals(3, SettingsManager.getLocationInterval(main));

        click(lbs);
        assertFalse(SettingsManager.getLBS(main));
        // Switching location-based service off also clears the location service's static flag.
        assertFalse(TwentyFourLocationService.mLBSEnabled);
        // The interval only matters with location-based service on, so the spinner is hidden.
        assertEquals(View.GONE, interval.getVisibility());

        // Going back and reopening builds the page again, so the checks below read stored values,
        // not widget state.
        main.onBackPressed();
        idle();
        page = settings(main);
        assertFalse(((Switch) page.findViewById(R.id.switchCompressImages)).isChecked());
        assertFalse(((Switch) page.findViewById(R.id.switchStoreFilesLocally)).isChecked());
        assertFalse(((Switch) page.findViewById(R.id.switchLBS)).isChecked());
        assertEquals("3 seconds", ((Spinner) page.findViewById(R.id.spinnerLocationInterval)).getSelectedItem());
    }

    @Test
    public void withoutLocalFilesAViewedImageIsNotKept() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        // Only local file storage is switched off, and going back closes the page before the
        // organizer opens.
        click(settings(main).findViewById(R.id.switchStoreFilesLocally));
        main.onBackPressed();
        idle();

        // openAgendaItem opens the first current item from the organizer.
        OrganizerItemActivity item = openAgendaItem(main);
        click(((android.view.ViewGroup) item.findViewById(R.id.layoutAttachments)).getChildAt(0));
        follow(item, ImageActivity.class);
        // Unlike the organizer test, where storage stays on, the viewed image must not be cached.
        assertNull(FileCacher.getAgendaPicture(item, "agenda1.jpg"));
    }
}
