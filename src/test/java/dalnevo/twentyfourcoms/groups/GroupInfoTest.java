/*
 * Drives a logged-in user through a group's info page against the replacement server, then checks
 * what the server and the local data source hold afterwards. Each test logs in and reaches the
 * page through openInfo or openMembership: the groups list, then the group's card, then its info
 * tab. It then uses the checkboxes, the toolbar menu or the supplementary-detail form there. Saves
 * run asynchronously, so each step waits for the toast or the data change it produces before
 * asserting. Some tests first reseed the server so the user also belongs to the Sports Club, whose
 * detail form they then fill in.
 */
package dalnevo.twentyfourcoms.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.TwentyFourLocationService;
import dalnevo.twentyfourcoms.library.fragments.SupplementaryDetailFragment;
import dalnevo.twentyfourcoms.library.model.SupplementaryDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login, server, wait and click helpers come from GroupsTestBase, and the data relies on the
 * default seed unless a test reseeds it.
 */
public class GroupInfoTest extends GroupsTestBase {

    /**
     * Waits for exactly one listed group, so it fits only a user with one membership. After a
     * reseed that adds a group, that wait would not be met.
     */
    private View openInfo(MainActivity main, String group) throws Exception {
        return openTab(openGroup(main, openGroups(main, 1), group).getView(), R.string.title_info).getView();
    }

    /** Unticked e-mail and notification boxes are saved; the local group follows once the server accepts. */
    @Test
    public void notificationAndEmailSettings() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        View info = openInfo(main, "Neighbourhood Watch North");
        // Unticking the e-mail box saves to the server. The success toast is awaited before the
        // next click so the two saves run one after the other.
        click(info.findViewById(R.id.checkBoxReceiveEmail));
        waitFor("the save", () -> main.getString(R.string.message_savegroupsettings_success).equals(lastToast()));
        click(info.findViewById(R.id.checkBoxReceiveNotification));
        // The second save is awaited through the local group record, not a toast. Its toast would
        // repeat the text already shown, so waiting on it would pass at once.
        waitFor("the second save", () -> !TwentyFourDataSource.getInstance(main).getGroupOnID(1).mReceiveNotification);
        // Read after the later save of the same group, so it shows that the first change was not
        // lost.
        assertFalse(TwentyFourDataSource.getInstance(main).getGroupOnID(1).mReceiveEmail);
    }

    /** Opting out of and back into sharing the location; the location service follows. */
    @Test
    public void locationSharing() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        View info = openInfo(main, "Neighbourhood Watch North");
        CheckBox share = (CheckBox) info.findViewById(R.id.checkBoxShareLocation);
        // Sharing starts ticked in the seed, so the first click turns it off.
        assertTrue(share.isChecked());
        click(share);
        waitFor("sharing off", () -> main.getString(R.string.message_savegroupsettings_success).equals(lastToast()));
        // mUploadEnabled is a static field on the service class, so the test reads the service's
        // state directly.
        assertFalse(TwentyFourLocationService.mUploadEnabled);
        assertFalse(TwentyFourDataSource.getInstance(main).getGroupOnID(1).mLocationUploadEnabled);
        // Cleared so the next started service recorded can only come from switching sharing back
        // on.
        shadowOf(mApp).clearStartedServices();
        click(share);
        // Waits on the flag because switching on would show the same success toast that is already
        // last.
        waitFor("sharing on", () -> TwentyFourLocationService.mUploadEnabled);
        // Switching on must also start the location service, matched by the class name of the next
        // started service.
        assertEquals(TwentyFourLocationService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    /** An invitation is mailed to the address typed; an empty address is refused. */
    @Test
    public void inviteByEmail() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        openInfo(main, "Neighbourhood Watch North");
        // The share item opens a dialog. Confirming it with nothing typed must give the no-email
        // toast.
        menu(main, R.id.menu_share);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(main.getString(R.string.message_share_noemail), lastToast());
        menu(main, R.id.menu_share);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // type writes the address into the dialog's own view.
        type(shadowOf(dialog).getView(), "friend@example.org");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("the invitation", () -> main.getString(R.string.message_emailsend).equals(lastToast()));
        // mails() lists what the replacement server sent. A size of one shows the empty attempt
        // sent nothing.
        List<JSONObject> mails = mServer.mails();
        assertEquals(1, mails.size());
        assertEquals("friend@example.org", mails.get(0).getString("to"));
        // The body must hold NORTH1, the same code GroupsTest reads from the info tab.
        assertTrue(mails.get(0).getString("body").contains("NORTH1"));
    }

    /** Opens the required detail of the Sports Club, which Anna has joined, from its info page. */
    private ViewGroup openMembership(MainActivity main) throws Exception {
        // openGroups waits for two groups, so the user must already be a member of the Sports Club
        // through reseed.
        View info = openTab(openGroup(main, openGroups(main, 2), "Sports Club").getView(), R.string.title_info).getView();
        // The first row of the details layout is taken as the Membership detail, so the seed's
        // order of details decides which form opens.
        click(((ViewGroup) info.findViewById(R.id.layoutSupplementaryDetails)).getChildAt(0));
        // Question rows are children of this layout in order, with the save control as the last
        // child.
        return (ViewGroup) ((SupplementaryDetailFragment) page(main)).getView().findViewById(R.id.layoutSupplementaryQuestions);
    }

    /** The answers to a group's questions are saved. */
    @Test
    public void supplementaryQuestions() throws Exception {
        // member(seed, 1, 2) adds the second seed user to group 2 before login, so the Sports Club
        // is listed.
        reseed(seed -> member(seed, 1, 2));
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        ViewGroup questions = openMembership(main);
        type(questions.getChildAt(0).findViewById(R.id.editTextValue), "12345");
        // Child 1 is a choice question. Tapping its answer opens a list dialog, and item 1 is the
        // answer saved as Seniors.
        click(questions.getChildAt(1).findViewById(R.id.textViewAnswer));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The last child of the question layout is the save control.
        click(questions.getChildAt(questions.getChildCount() - 1));
        waitFor("the save", () -> main.getString(R.string.message_supplementarydetailsave_success, "Membership").equals(lastToast()));
        // Reads group 2's details from the local store, so the answers must have reached local
        // storage as well as the server.
        SupplementaryDetail detail = TwentyFourDataSource.getInstance(main).getSupplementaryDetails(2).get(0);
        assertEquals("12345", detail.mQuestions.get(0).mAnswer);
        assertEquals("Seniors", detail.mQuestions.get(1).mAnswer);
    }

    /** The first unmet rule is shown, required answers and the text's length limits. */
    @Test
    public void supplementaryRules() throws Exception {
        reseed(seed -> member(seed, 1, 2));
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        ViewGroup questions = openMembership(main);
        View number = questions.getChildAt(0).findViewById(R.id.editTextValue);
        View save = questions.getChildAt(questions.getChildCount() - 1);
        // Saving with nothing filled in reports the first required question.
        click(save);
        assertEquals(main.getString(R.string.message_formquestionrequired, "Membership number"), lastToast());
        // Three digits is under the minimum, so the message carries the limit 4.
        type(number, "123");
        click(save);
        assertEquals(main.getString(R.string.message_formquestiontoshort, "Membership number", 4), lastToast());
        // Nine digits is over the maximum of 8.
        type(number, "123456789");
        click(save);
        assertEquals(main.getString(R.string.message_formquestiontolong, "Membership number", 8), lastToast());
        // Four digits passes the length rule, so checking moves on to the still-empty Team
        // question. Only the first unmet rule, in question order, is shown.
        type(number, "1234");
        click(save);
        assertEquals(main.getString(R.string.message_formquestionrequired, "Team"), lastToast());
    }

    /** Saved answers come back as given: a ticked box, and a choice whose text holds another's. */
    @Test
    public void supplementaryAnswersShownAgain() throws Exception {
        reseed(seed -> {
            member(seed, 1, 2);
            // The seed's groups index 1 is the Sports Club; its first supplementary detail is the
            // Membership form opened below.
            JSONObject membership = seed.getJSONArray("groups").getJSONObject(1).getJSONArray("supplementaryDetails").getJSONObject(0);
            // Appends an optional checkbox and an optional multiple-choice question. The choice's
            // second answer, Training camp, contains the first, Training. They appear as question
            // rows 3 and 4.
            membership.getJSONArray("questions")
                    .put(new JSONObject("{questionID:204, description:'Newsletter', dataType:'checkbox', dataExtras:{required:false}}"))
                    .put(new JSONObject("{questionID:205, description:'Sessions', dataType:'multiplechoice', dataExtras:{required:false, singlechoice:false, answers:['Training', 'Training camp']}}"));
        });
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        ViewGroup questions = openMembership(main);
        type(questions.getChildAt(0).findViewById(R.id.editTextValue), "12345");
        click(questions.getChildAt(1).findViewById(R.id.textViewAnswer));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Ticks the Newsletter box.
        click(questions.getChildAt(3).findViewById(R.id.checkboxValue));
        // Picks only Training camp in the multi-select dialog and confirms it with the positive
        // button.
        click(questions.getChildAt(4).findViewById(R.id.textViewAnswer));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        click(questions.getChildAt(questions.getChildCount() - 1));
        waitFor("the save", () -> main.getString(R.string.message_supplementarydetailsave_success, "Membership").equals(lastToast()));

        // After the save the shown page has the details layout again. Opening the detail anew
        // shows the stored answers.
        click(((ViewGroup) page(main).getView().findViewById(R.id.layoutSupplementaryDetails)).getChildAt(0));
        ViewGroup shownAgain = (ViewGroup) page(main).getView().findViewById(R.id.layoutSupplementaryQuestions);
        assertTrue(((CheckBox) shownAgain.getChildAt(3).findViewById(R.id.checkboxValue)).isChecked());
        click(shownAgain.getChildAt(4).findViewById(R.id.textViewAnswer));
        AlertDialog sessions = ShadowAlertDialog.getLatestAlertDialog();
        // Only item 1 may be ticked. Training must not be ticked just because the stored answer
        // Training camp contains its text.
        assertFalse(sessions.getListView().isItemChecked(0));
        assertTrue(sessions.getListView().isItemChecked(1));
    }
}
