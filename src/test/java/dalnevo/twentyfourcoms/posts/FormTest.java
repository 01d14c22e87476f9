/*
 * Tests the form screens reached from the create menu: CreateFormActivity for a new submission and
 * EditFormActivity for one already sent. Both screens lay out question rows inside a view tagged
 * template, with the send or save button as its last child. The helpers reach questions by child
 * index. Validation problems come back as toasts that name the question. Success shows as the
 * screen finishing, a toast, and the post or answers shown afterwards.
 */
package dalnevo.twentyfourcoms.posts;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dalnevo.twentyfourcoms.library.CreateFormActivity;
import dalnevo.twentyfourcoms.library.EditFormActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Filling in and sending a form, and editing my own submitted form, with the
 * answer rules they rest on.
 */
public class FormTest extends PostsTestBase {

    /**
     * The list row title expected for a form post by this user in this group.
     */
    private static final String FORM_POST = "Anna @ Neighbourhood Watch North";

    private CreateFormActivity openForm(MainActivity main) throws Exception {
        click(main.findViewById(R.id.floatingActionButtonCreate));
        click(main.findViewById(R.id.floatingActionButtonCreateForm));
        CreateFormActivity form = follow(main, CreateFormActivity.class);
        // The selected form is checked here, so every test starts on the same form.
        assertEquals("Incident report", text(form, R.id.textViewSelectedForm));
        return form;
    }

    /** The question rows of a form screen, the send or save button last. */
    private static ViewGroup questions(android.app.Activity activity) {
        // Finds the view tagged template under the form layout. If there is none, this returns
        // null and callers fail on it.
        return (ViewGroup) activity.findViewById(R.id.linearLayoutForm).findViewWithTag("template");
    }

    private static View button(ViewGroup questions) {
        // Takes the last child, so it relies on the button being added after all the questions.
        return questions.getChildAt(questions.getChildCount() - 1);
    }

    @Test
    public void fillInAndSendForm() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        RecyclerView list = openPosts(main);
        waitForRow(list, "Streetlight broken");
        CreateFormActivity form = openForm(main);
        ViewGroup questions = questions(form);
        // Child 0 is a free-text question, child 1 is a choice picked from a dialog and child 3 is
        // a checkbox; child 2 is left unanswered and the send still succeeds.
        type(questions.getChildAt(0).findViewById(R.id.editTextValue), "A window was smashed.");
        click(questions.getChildAt(1).findViewById(R.id.textViewAnswer));
        // Picks the item at position 1 in the dialog's list, after which the answer reads Theft.
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Theft", text(questions.getChildAt(1), R.id.textViewAnswer));
        click(questions.getChildAt(3).findViewById(R.id.checkboxValue));
        click(button(questions));
        waitFor("the form sent", form::isFinishing);
        assertEquals(form.getString(R.string.message_sendreport_success), lastToast());

        // The form is handed no result intent, so null goes in with its result code.
        shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), null);
        findRow(list, FORM_POST);
    }

    @Test
    public void refusesMissingTooShortAndTooLongAnswers() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        openPosts(main);
        CreateFormActivity form = openForm(main);
        ViewGroup questions = questions(form);
        View answer = questions.getChildAt(0).findViewById(R.id.editTextValue);
        click(button(questions));
        assertEquals("What happened? is required", lastToast());
        type(answer, "ab");
        click(button(questions));
        assertEquals("What happened? must be at least 3 characters long", lastToast());
        // 201 NUL characters, each replaced by x, make an answer one character over the 200
        // maximum.
        type(answer, new String(new char[201]).replace('\0', 'x'));
        click(button(questions));
        assertEquals("What happened? may be at most 200 characters long", lastToast());
        type(answer, "A window was smashed.");
        click(button(questions));
        assertEquals("Kind of incident is required", lastToast());
        idle();
        assertFalse(form.isFinishing());
    }

    @Test
    public void editMySubmittedForm() throws Exception {
        JSONObject seed = seed();
        // Adds a post with empty title and message that carries form 1 and answers to its
        // questions 1 and 2, so the edit screen has stored answers to show.
        addPost(seed, 2, "", "").put("formID", 1).put("formAnswers", new JSONArray()
                .put(new JSONObject().put("questionID", 1).put("answer", "A window was smashed."))
                .put(new JSONObject().put("questionID", 2).put("answer", "Vandalism")));
        mServer.reset(seed.toString());
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        RecyclerView list = openPosts(main);
        click(waitForRow(list, FORM_POST));
        EditFormActivity edit = follow(main, EditFormActivity.class);
        // The answers arrive after the screen opens, so the test waits for the first one.
        waitFor("the answers", () -> "A window was smashed.".equals(text(questions(edit).getChildAt(0), R.id.editTextValue)));
        assertEquals("Vandalism", text(questions(edit).getChildAt(1), R.id.textViewAnswer));

        // Clearing the required answer must stop the save in the same way as on a new form.
        type(questions(edit).getChildAt(0).findViewById(R.id.editTextValue), "");
        click(button(questions(edit)));
        assertEquals("What happened? is required", lastToast());
        type(questions(edit).getChildAt(0).findViewById(R.id.editTextValue), "A window and a door were smashed.");
        click(button(questions(edit)));
        waitFor("the form saved", edit::isFinishing);
        assertEquals(edit.getString(R.string.message_updateform_success), lastToast());

        // Opening the post again must show the saved text, which shows that the change reached the
        // server.
        click(row(list, FORM_POST));
        EditFormActivity again = follow(main, EditFormActivity.class);
        waitFor("the saved answer", () -> "A window and a door were smashed.".equals(
                text(questions(again).getChildAt(0), R.id.editTextValue)));
    }
}
