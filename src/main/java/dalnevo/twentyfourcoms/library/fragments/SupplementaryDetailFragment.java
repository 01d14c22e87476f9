/*
 * Builds an editable form for one supplementary detail. Each question becomes an inflated row
 * chosen by its data type, and each row's listeners write the user's input straight into that
 * question's answer string. The question objects are shared by the rows, validateInput and the
 * save task, so whatever a row stores is exactly what gets checked and posted. Pressing the save
 * button validates first and, only if that passes, starts a background task. The task posts all
 * answers for the group, copies each answer into the local data source when the server reports
 * success, and then tells the listener.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.Fonts;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.SupplementaryDetail;
import dalnevo.twentyfourcoms.library.model.SupplementaryQuestion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the detail and listener in plain fields set by newInstance rather than in an arguments
 * Bundle, so onCreateView reads whatever newInstance stored.
 */
public class SupplementaryDetailFragment extends Fragment {

    /**
     * Created in onCreate from the activity. supplementaryQuestionToView inflates every row with a
     * null parent, so each row's layout params are set there afterwards.
     */
    private LayoutInflater mInflater;
    private LinearLayout mLayoutSupplementaryQuestions;
    private TextView mTextViewSupplementaryDetailName;
    /**
     * Holds one holder per question, in question order. It stays null when the detail has no
     * question list, and scaleQuestionList checks for that.
     */
    private List<SupplementaryQuestionHolder> mQuestionHolders;
    private SupplementaryDetailListener mListener;
    private SupplementaryDetail mSupplementaryDetail;
    private Toolbar mToolbar;
    private TwentyFourDataSource mDataSource;
    /**
     * Endpoint the save task posts to. It is read once in onCreate from URLManager.
     */
    private String mAnswerURL;

    /**
     * Assigns the detail and listener directly on the new instance. These fields are the only way
     * they reach the fragment, since no arguments are set.
     */
    public static SupplementaryDetailFragment newInstance(SupplementaryDetailListener listener, SupplementaryDetail supplementaryDetail) {
        SupplementaryDetailFragment fragment;

        fragment = new SupplementaryDetailFragment();
        fragment.mSupplementaryDetail = supplementaryDetail;
        fragment.mListener = listener;

        return fragment;
    }

    /**
     * Prepares the inflater, answer URL and shared data source before any view is built.
     * setHasOptionsMenu(true) lets onOptionsItemSelected receive the toolbar's up item.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = LayoutInflater.from(getActivity());
        mAnswerURL = URLManager.getAppUserURL();
        mDataSource = TwentyFourDataSource.getInstance(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        SupplementaryQuestionHolder supplementaryQuestionHolder;
        Button button;

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        v = inflater.inflate(R.layout.fragment_supplementarydetail, container, false);

        mLayoutSupplementaryQuestions = (LinearLayout) v.findViewById(R.id.layoutSupplementaryQuestions);
        mTextViewSupplementaryDetailName = (TextView) v.findViewById(R.id.textViewSupplementaryDetailName);
        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);

        // When the question list is null, no rows and no save button are built, and
        // mQuestionHolders stays null.
        if (mSupplementaryDetail.mQuestions != null) {
            // Sized to the question count, because exactly one holder is added per question.
            mQuestionHolders = new ArrayList<>(mSupplementaryDetail.mQuestions.size());
            for (SupplementaryQuestion question: mSupplementaryDetail.mQuestions) {
                supplementaryQuestionHolder = supplementaryQuestionToView(question);
                mQuestionHolders.add(supplementaryQuestionHolder);
                // Rows are appended in question order. What is added is the holder's mView, the
                // inflated row that supplementaryQuestionToView also tagged with its question.
                mLayoutSupplementaryQuestions.addView(supplementaryQuestionHolder.mView);
            }

            // The save button is built in code and added after the loop, so it sits below the last
            // question row.
            button = new Button(getActivity());
            button.setText(R.string.button_save);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Validation runs on the UI thread and stops at the first failing question
                    // with a toast. The clicked view is handed to the task so it can stay disabled
                    // while the post runs, which blocks a second submission until onPostExecute
                    // enables it again.
                    if (validateInput()) {
                        new AnswerQuestions((Button)view).execute();
                    }
                }
            });
            mLayoutSupplementaryQuestions.addView(button);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has filled mQuestionHolders, so the labels it resizes already
        // exist. The toolbar is set up after that.
        scaleQuestionList();
        initToolBar();
    }

    /**
     * The cast and every toolbar call sit inside one try block. If the host is not an
     * AppCompatActivity, the exception is printed and neither the up arrow nor the detail title is
     * set.
     */
    private void initToolBar() {
        AppCompatActivity activity;
        ActionBar actionBar;

        try {
            activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(mToolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // The up arrow enabled here is delivered as android.R.id.home to
                // onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // The title shown above the form is the detail's description.
            mTextViewSupplementaryDetailName.setText(mSupplementaryDetail.mDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the soft keyboard whenever the fragment pauses, so it does not stay open after the
        // form leaves the screen.
        hideKeyboard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key. The method still returns the super result
        // instead of reporting the item as handled.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Two passes give all question labels the same minimum width. The first pass finds the widest
     * label, and the second applies that width to every label. For example, labels 120, 80 and 200
     * px wide all get a minimum of 200 px, so the answer column starts at the same place in every
     * row.
     */
    private void scaleQuestionList() {
        int maxWidth;

        // No holders are created when the detail has no questions
        if (mQuestionHolders == null) {
            return;
        }

        maxWidth = 0;
        for (SupplementaryQuestionHolder holder: mQuestionHolders) {

            // mLabel is null only for a question whose data type matched no branch in
            // supplementaryQuestionToView. Such holders are skipped in both passes.
            if ((holder.mLabel != null) && (holder.mLabel.getWidth() > maxWidth)) {
                maxWidth = holder.mLabel.getWidth();
            }
        }

        for (SupplementaryQuestionHolder holder: mQuestionHolders) {
            if (holder.mLabel != null) {
                holder.mLabel.setMinimumWidth(maxWidth);
            }
        }
    }

    /**
     * The keyboard is closed through the window token of whichever view has focus. If no view has
     * focus, nothing is done.
     */
    private void hideKeyboard() {
        View view;
        InputMethodManager inputManager;

        view = getActivity().getCurrentFocus();
        if (view != null) {
            inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Checks questions in list order and returns false at the first failure, so the user sees one
     * toast for one problem at a time. A null detail also counts as invalid, so nothing is posted.
     */
    private boolean validateInput() {
        if (mSupplementaryDetail != null) {
            for (SupplementaryQuestion question: mSupplementaryDetail.mQuestions) {
                // A checkbox answer is the string "true" or "false" written by the checkbox row. A
                // required checkbox therefore passes only when it is ticked.
                if (question.mDataType.equals("checkbox")) {
                    if (question.isRequired() && ((question.mAnswer == null) || (question.mAnswer.equals("false")) || (question.mAnswer.isEmpty()))) {
                        ToastWrapper.displayMessage(getActivity(), String.format(getString(R.string.message_formquestionrequired), question.mDescription), Toast.LENGTH_SHORT);
                        return false;
                    }
                } else {
                    // For every other type, a null or empty answer counts as unanswered when the
                    // question is required.
                    if (question.isRequired() && ((question.mAnswer == null) || (question.mAnswer.isEmpty()))) {
                        ToastWrapper.displayMessage(getActivity(), String.format(getString(R.string.message_formquestionrequired), question.mDescription), Toast.LENGTH_SHORT);
                        return false;
                    }

                    // The upper length bound applies only to text questions, and -1 means no
                    // limit. For example, with a maximum of 10, a 12-character answer fails and
                    // the toast shows the description and 10.
                    if ((question.mDataType.equals("text")) && (question.mAnswer != null) && (question.getMaxLength() != -1) && (question.mAnswer.length() > question.getMaxLength())) {
                        ToastWrapper.displayMessage(getActivity(), String.format(getString(R.string.message_formquestiontolong), question.mDescription, question.getMaxLength()), Toast.LENGTH_LONG);
                        return false;
                    }

                    // An empty answer skips the minimum-length check, so an optional text field
                    // may stay blank even when it has a minimum. A required blank field was
                    // already rejected above. With a minimum of 3, "ab" fails and "abc" passes.
                    if ((question.mDataType.equals("text")) && (question.getMinLength() != -1) && (question.mAnswer != null) && (question.mAnswer.length() > 0) && (question.mAnswer.length() < question.getMinLength())) {
                        ToastWrapper.displayMessage(getActivity(), String.format(getString(R.string.message_formquestiontoshort), question.mDescription, question.getMinLength()), Toast.LENGTH_LONG);
                        return false;
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Picks a layout by the question's data type: text, multiplechoice, datetime, checkbox, date
     * or time. Each branch fills the label, applies the regular font when one is available, and
     * wires listeners that write into question.mAnswer and show or hide the imageViewSet
     * indicator. For an unrecognised type, the returned holder keeps both fields null and no
     * layout params are applied.
     */
    public SupplementaryQuestionHolder supplementaryQuestionToView(final SupplementaryQuestion question) {
        SupplementaryQuestionHolder holder;
        LinearLayout.LayoutParams params;
        View v;

        TextView textViewLabel;
        EditText editTextValue;
        View viewAnswerSet;

        View moreIcon;

        DatePicker datePickerValue;
        TimePicker timePickerValue;

        CheckBox checkBoxValue;

        Typeface typeFaceRegular;

        holder = new SupplementaryQuestionHolder();
        v = null;

        // When Fonts returns null, every view keeps the typeface from its layout.
        typeFaceRegular = Fonts.getRegularFont();
        if (question.mDataType.equals("text")) {
            v = mInflater.inflate(R.layout.question_text, null);

            textViewLabel = (TextView) v.findViewById(R.id.textViewLabel);
            editTextValue = (EditText) v.findViewById(R.id.editTextValue);
            if (typeFaceRegular != null) {
                textViewLabel.setTypeface(typeFaceRegular);
            }
            if (typeFaceRegular != null) {
                editTextValue.setTypeface(typeFaceRegular);
            }
            viewAnswerSet = v.findViewById(R.id.imageViewSet);

            textViewLabel.setText(question.mDescription);
            // The keyboard type comes from the question itself.
            editTextValue.setInputType(question.getInputType());
            // The stored answer is placed in the field before the watcher is attached, so this
            // pre-fill does not pass through afterTextChanged.
            editTextValue.setText(question.mAnswer);
            editTextValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String answer = s.toString();
                    int maxLength = question.getMaxLength();
                    int minLength = question.getMinLength();
                    boolean answerIsOk = true;

                    // Every edit copies the full text into mAnswer at once. The save task later
                    // posts whatever is in mAnswer at that moment.
                    question.mAnswer = s.toString();

                    // The indicator is shown only while the length is within both bounds. With a
                    // minimum of 2 and a maximum of 5, "a" hides it, "abc" shows it and "abcdef"
                    // hides it. With no minimum, an empty field still passes both checks and shows
                    // the indicator.
                    if ((maxLength != -1) && (answer.length() > maxLength)) {
                        answerIsOk = false;
                    }
                    if ((minLength != -1) && (answer.length() < minLength)) {
                        answerIsOk = false;
                    }
                    if (answerIsOk) {
                        viewAnswerSet.setVisibility(View.VISIBLE);
                    } else {
                        viewAnswerSet.setVisibility(View.GONE);
                    }
                }
            });

            // The indicator's starting state depends only on whether a stored answer exists, not
            // on the length bounds.
            if ((question.mAnswer != null) && (!question.mAnswer.isEmpty())) {
                viewAnswerSet.setVisibility(View.VISIBLE);
            } else {
                viewAnswerSet.setVisibility(View.GONE);
            }

            holder.mLabel = textViewLabel;
            holder.mView = v;
        } else if (question.mDataType.equals("multiplechoice")) {
            v = mInflater.inflate(R.layout.question_multiplechoice, null);

            textViewLabel = (TextView) v.findViewById(R.id.textViewLabel);
            moreIcon = v.findViewById(R.id.imageViewMoreIcon);
            if (typeFaceRegular != null) {
                textViewLabel.setTypeface(typeFaceRegular);
            }

            final TextView textViewAnswer = (TextView) v.findViewById(R.id.textViewAnswer);
            if (typeFaceRegular != null) {
                textViewAnswer.setTypeface(typeFaceRegular);
            }
            viewAnswerSet = v.findViewById(R.id.imageViewSet);
            // One listener is shared by the label, the answer text and the more icon, so tapping
            // any of them opens the same chooser.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // The possible answers are fetched on each tap. The dialog callbacks index
                    // into this array by position.
                    final String[] possibleAnswers = question.getMultipleChoiceAnswers();

                    // Single choice uses a plain list dialog. Tapping an item replaces the answer
                    // with that string and updates the text and indicator, and the dialog closes
                    // on the tap.
                    if (question.isSingleChoice()) {
                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(v.getContext());
                        mBuilder.setTitle(question.mDescription)
                                .setItems(question.getMultipleChoiceAnswers(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        question.mAnswer = possibleAnswers[which];
                                        textViewAnswer.setText(question.mAnswer);
                                        if ((question.mAnswer != null) && (!question.mAnswer.isEmpty())) {
                                            viewAnswerSet.setVisibility(View.VISIBLE);
                                        } else {
                                            viewAnswerSet.setVisibility(View.GONE);
                                        }
                                    }
                                });
                        mBuilder.create().show();
                    } else {
                        // For multiple choice, the selection list is rebuilt from the stored
                        // answer by splitting on commas and trimming. This matches the ", "
                        // separator the OK button writes, so "Red, Blue" becomes ["Red", "Blue"].
                        final List<String> mSelectedItems = new ArrayList<>();
                        if ((question.mAnswer != null) && (!question.mAnswer.isEmpty())) {
                            String[] answers = question.mAnswer.split(",");
                            for (int i = 0; i < answers.length; i++)
                                mSelectedItems.add(answers[i].trim());
                        }

                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(v.getContext());
                        mBuilder.setTitle(question.mDescription);

                        // The initial ticks come from getCheckedAnswers, while mSelectedItems
                        // comes from the split answer. Each later tick or untick edits that list
                        // in tap order.
                        mBuilder.setMultiChoiceItems(possibleAnswers, question.getCheckedAnswers(),
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which,
                                                        boolean isChecked) {
                                        // A newly ticked item is appended, so in the saved answer
                                        // the previously stored items come first and new picks
                                        // follow in the order they were tapped.
                                        if (isChecked)
                                            mSelectedItems.add(possibleAnswers[which]);
                                        else if (mSelectedItems.contains(possibleAnswers[which]))
                                            mSelectedItems.remove(possibleAnswers[which]);
                                    }
                                });

                        // Add action buttons
                        mBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Joins the selection on OK. One item is stored alone, several are
                                // joined with ", ", and none gives an empty string. For example,
                                // ["Red", "Blue", "Green"] becomes "Red, Blue, Green", which hides
                                // nothing but shows the indicator, while an empty selection hides
                                // it.
                                if (mSelectedItems.size() == 1) {
                                    question.mAnswer = mSelectedItems.get(0);
                                } else if (mSelectedItems.size() > 1) {
                                    question.mAnswer = "";
                                    for (int i = 0; i < mSelectedItems.size(); i++) {
                                        if (i + 1 == mSelectedItems.size())//don't add a trailing comma
                                            question.mAnswer += mSelectedItems.get(i);
                                        else
                                            question.mAnswer += mSelectedItems.get(i) + ", ";
                                    }
                                } else
                                    question.mAnswer = "";

                                textViewAnswer.setText(question.mAnswer);
                                if ((question.mAnswer != null) && (!question.mAnswer.isEmpty()))
                                    viewAnswerSet.setVisibility(View.VISIBLE);
                                else
                                    viewAnswerSet.setVisibility(View.GONE);
                            }
                        });
                        // Cancel changes nothing, because selections only reach mAnswer in the
                        // positive button's handler.
                        mBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        mBuilder.create().show();
                    }
                }
            };

            textViewLabel.setText(question.mDescription);
            textViewLabel.setOnClickListener(onClickListener);
            textViewAnswer.setOnClickListener(onClickListener);
            moreIcon.setOnClickListener(onClickListener);

            // A stored answer is shown right away. Without one, the answer text keeps whatever the
            // layout gives it and the indicator stays hidden.
            if ((question.mAnswer != null) && (!question.mAnswer.isEmpty())) {
                viewAnswerSet.setVisibility(View.VISIBLE);
                textViewAnswer.setText(question.mAnswer);
            }
            else {
                viewAnswerSet.setVisibility(View.GONE);
            }

            holder.mLabel = textViewLabel;
            holder.mView = v;
        } else if (question.mDataType.equals("datetime")) {
            v = mInflater.inflate(R.layout.question_datetime, null);

            textViewLabel = (TextView) v.findViewById(R.id.textViewLabel);
            if (typeFaceRegular != null) {
                textViewLabel.setTypeface(typeFaceRegular);
            }
            datePickerValue = (DatePicker) v.findViewById(R.id.datePickerValue);
            timePickerValue = (TimePicker) v.findViewById(R.id.timePickerValue);
            // -1 means no bound. Any other value goes to DatePicker.setMinDate, which takes
            // milliseconds since the epoch, and the maximum below works the same way.
            if (question.getMinimumDate() != -1) {
                datePickerValue.setMinDate(question.getMinimumDate());
            }
            if (question.getMaximumDate() != -1) {
                datePickerValue.setMaxDate(question.getMaximumDate());
            }
            viewAnswerSet = v.findViewById(R.id.imageViewSet);
            // The current moment serves both as the date picker's starting day and as the row's
            // initial answer.
            Calendar cal = Calendar.getInstance();

            final View viewArrow = (View) v.findViewById(R.id.imageViewArrow);

            if ((question.mAnswer != null) && (!question.mAnswer.isEmpty())) {
                viewAnswerSet.setVisibility(View.VISIBLE);
            } else {
                viewAnswerSet.setVisibility(View.GONE);
            }

            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    ObjectAnimator animation;
                    ObjectAnimator animation2;
                    ObjectAnimator animation3;

                    // The arrow's rotation serves as the open or closed flag, with 90 meaning the
                    // pickers are showing. Closing turns the arrow back to 0 and shrinks both
                    // pickers vertically. Each picker is set to GONE only when its own shrink
                    // ends, so the animation stays visible.
                    if (viewArrow.getRotation() == 90.0f) {
                        animation = ObjectAnimator.ofFloat(viewArrow, "rotation", 90f, 0f);
                        animation.setDuration(500);
                        animation.start();

                        animation2 = ObjectAnimator.ofFloat(datePickerValue, "scaleY", 1f, 0f);
                        animation2.setDuration(250);
                        animation3 = ObjectAnimator.ofFloat(timePickerValue, "scaleY", 1f, 0f);
                        animation3.setDuration(250);
                        animation2.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                datePickerValue.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        animation3.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                timePickerValue.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });

                        animation2.start();
                        animation3.start();
                    } else {
                        // Opening pins the pivot to the top-left corner so the pickers grow
                        // downward from their top edge. They are made visible before scaling from
                        // 0 to 1.
                        animation = ObjectAnimator.ofFloat(viewArrow, "rotation", 90f);
                        animation.setDuration(500);
                        animation.start();

                        datePickerValue.setPivotX(0f);
                        datePickerValue.setPivotY(0f);
                        datePickerValue.setVisibility(View.VISIBLE);
                        animation2 = ObjectAnimator.ofFloat(datePickerValue, "scaleY", 0f, 1f);
                        animation2.setDuration(250);

                        timePickerValue.setVisibility(View.VISIBLE);
                        timePickerValue.setPivotX(0f);
                        timePickerValue.setPivotY(0f);
                        animation3 = ObjectAnimator.ofFloat(timePickerValue, "scaleY", 0f, 1f);
                        animation3.setDuration(250);

                        animation2.start();
                        animation3.start();

                        // The indicator is refreshed each time the pickers open.
                        if ((question.mAnswer != null) && (!question.mAnswer.isEmpty())) {
                            viewAnswerSet.setVisibility(View.VISIBLE);
                        } else {
                            viewAnswerSet.setVisibility(View.GONE);
                        }
                    }
                }
            };

            textViewLabel.setOnClickListener(onClickListener);
            viewArrow.setOnClickListener(onClickListener);

            // The date picker starts on today. Each date change combines the new day with the time
            // picker's current hour and minute and stores the result as whole epoch seconds.
            datePickerValue.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar cal = Calendar.getInstance();

                    // Calendar.set replaces only year through minute. The seconds and milliseconds
                    // of the current moment remain, and the division by 1000 then drops the
                    // milliseconds.
                    cal.set(year, monthOfYear, dayOfMonth, timePickerValue.getCurrentHour(), timePickerValue.getCurrentMinute());

                    question.mAnswer = String.valueOf(cal.getTimeInMillis() / 1000);

                    // String.valueOf of a long is never empty, so the indicator always shows after
                    // a change.
                    if (!question.mAnswer.isEmpty()) {
                        viewAnswerSet.setVisibility(View.VISIBLE);
                    } else {
                        viewAnswerSet.setVisibility(View.GONE);
                    }
                }
            });

            timePickerValue.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    Calendar cal = Calendar.getInstance();

                    // A time change takes its day from the date picker, so the two pickers always
                    // combine into one stored instant.
                    cal.set(datePickerValue.getYear(), datePickerValue.getMonth(), datePickerValue.getDayOfMonth(), hourOfDay, minute);

                    question.mAnswer = String.valueOf(cal.getTimeInMillis() / 1000);

                    if (!question.mAnswer.isEmpty()) {
                        viewAnswerSet.setVisibility(View.VISIBLE);
                    } else {
                        viewAnswerSet.setVisibility(View.GONE);
                    }
                }
            });

            // Whatever answer came with the question is replaced here by the current instant in
            // epoch seconds. The indicator's state above was decided from the earlier value.
            question.mAnswer = String.valueOf(cal.getTimeInMillis() / 1000);

            textViewLabel.setText(question.mDescription);

            holder.mLabel = textViewLabel;
            holder.mView = v;
        } else if (question.mDataType.equals("checkbox")) {
            v = mInflater.inflate(R.layout.question_checkbox, null);
            checkBoxValue = (CheckBox) v.findViewById(R.id.checkboxValue);
            if (typeFaceRegular != null) {
                checkBoxValue.setTypeface(typeFaceRegular);
            }
            checkBoxValue.setText(question.mDescription);
            checkBoxValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The checkbox stores "true" or "false", the exact strings validateInput
                    // compares for required checkboxes.
                    question.mAnswer = String.format("%s", isChecked);
                }
            });

            // The box starts from the stored answer, which the line below then keeps.
            checkBoxValue.setChecked("true".equals(question.mAnswer));
            question.mAnswer = String.format("%s", checkBoxValue.isChecked());

            // The checkbox itself acts as the label, so its text width takes part in
            // scaleQuestionList.
            holder.mLabel = checkBoxValue;
            holder.mView = v;
        } else if (question.mDataType.equals("date")) {
            v = mInflater.inflate(R.layout.question_date, null);

            TextView dateLabel = (TextView) v.findViewById(R.id.textViewLabel);
            if (typeFaceRegular != null) {
                dateLabel.setTypeface(typeFaceRegular);
            }

            final View viewArrow = v.findViewById(R.id.imageViewArrow);
            datePickerValue = (DatePicker) v.findViewById(R.id.datePickerValue);
            viewAnswerSet = v.findViewById(R.id.imageViewSet);
            if (question.getMinimumDate() != -1) {
                datePickerValue.setMinDate(question.getMinimumDate());
            }
            if (question.getMaximumDate() != -1) {
                datePickerValue.setMaxDate(question.getMaximumDate());
            }

            if ((question.mAnswer != null) && (!question.mAnswer.isEmpty())) {
                viewAnswerSet.setVisibility(View.VISIBLE);
            } else {
                viewAnswerSet.setVisibility(View.GONE);
            }

            Calendar cal = Calendar.getInstance();

            // The date picker starts on today, and each change stores local midnight of the chosen
            // day as epoch seconds.
            datePickerValue.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar cal = Calendar.getInstance();

                    // Hour, minute, second and millisecond are all zeroed, so the same chosen day
                    // always yields the same stored value however often it is picked.
                    cal.set(year, monthOfYear, dayOfMonth, 0, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    question.mAnswer = String.valueOf(cal.getTimeInMillis() / 1000);

                    if (!question.mAnswer.isEmpty()) {
                        viewAnswerSet.setVisibility(View.VISIBLE);
                    } else {
                        viewAnswerSet.setVisibility(View.GONE);
                    }
                }
            });
            // Unlike the listener's values, this initial answer keeps the current time of day
            // because cal was never reset to midnight. It also replaces any stored answer.
            question.mAnswer = String.valueOf(cal.getTimeInMillis() / 1000);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    ObjectAnimator animation;
                    // Same open and close toggle as the datetime row, but with only the date
                    // picker.
                    if (viewArrow.getRotation() == 90.0f) {
                        animation = ObjectAnimator.ofFloat(viewArrow, "rotation", 90f, 0f);
                        animation.setDuration(500);
                        animation.start();

                        ObjectAnimator animation2;
                        animation2 = ObjectAnimator.ofFloat(datePickerValue, "scaleY", 1f, 0f);
                        animation2.setDuration(250);
                        animation2.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                datePickerValue.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });

                        animation2.start();
                    } else {
                        animation = ObjectAnimator.ofFloat(viewArrow, "rotation", 90f);
                        animation.setDuration(500);
                        animation.start();

                        datePickerValue.setPivotX(0f);
                        datePickerValue.setPivotY(0f);
                        datePickerValue.setVisibility(View.VISIBLE);

                        ObjectAnimator animation2;
                        animation2 = ObjectAnimator.ofFloat(datePickerValue, "scaleY", 0f, 1f);
                        animation2.setDuration(250);
                        animation2.start();

                        if ((question.mAnswer != null) && (!question.mAnswer.isEmpty())) {
                            viewAnswerSet.setVisibility(View.VISIBLE);
                        } else {
                            viewAnswerSet.setVisibility(View.GONE);
                        }
                    }
                }
            };
            viewArrow.setOnClickListener(onClickListener);
            dateLabel.setOnClickListener(onClickListener);
            dateLabel.setText(question.mDescription);

            holder.mLabel = dateLabel;
            holder.mView = v;
        } else if (question.mDataType.equals("time")) {
            v = mInflater.inflate(R.layout.question_time, null);

            TextView timeLabel = (TextView) v.findViewById(R.id.textViewLabel);
            if (typeFaceRegular != null) {
                timeLabel.setTypeface(typeFaceRegular);
            }

            timePickerValue = (TimePicker) v.findViewById(R.id.timePickerValue);
            final View viewArrow = v.findViewById(R.id.imageViewArrow);
            viewAnswerSet = v.findViewById(R.id.imageViewSet);

            Calendar cal = Calendar.getInstance();
            if ((question.mAnswer != null) && (!question.mAnswer.isEmpty())) {
                viewAnswerSet.setVisibility(View.VISIBLE);
            } else {
                viewAnswerSet.setVisibility(View.GONE);
            }
            // A second final name for the arrow, used by the click listener below.
            final View finalViewArrow = viewArrow;

            timePickerValue.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    Calendar cal = Calendar.getInstance();

                    cal.set(0, 0, 0, hourOfDay, minute);

                    // Stored as seconds since midnight. For example, 14:30 gives 14*3600 + 30*60 =
                    // 52200.
                    question.mAnswer = String.valueOf((hourOfDay * 60 * 60) + (minute * 60));

                    if (!question.mAnswer.isEmpty()) {
                        viewAnswerSet.setVisibility(View.VISIBLE);
                    } else {
                        viewAnswerSet.setVisibility(View.GONE);
                    }
                }
            });
            // The initial answer uses the same encoding for the current hour and minute, with
            // seconds dropped. It replaces any stored answer.
            question.mAnswer = String.valueOf((cal.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (cal.get(Calendar.MINUTE) * 60));

            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    ObjectAnimator animation;
                    // Same open and close toggle driven by the arrow's rotation, with only the
                    // time picker.
                    if (finalViewArrow.getRotation() == 90.0f) {
                        animation = ObjectAnimator.ofFloat(finalViewArrow, "rotation", 90f, 0f);
                        animation.setDuration(500);
                        animation.start();

                        ObjectAnimator animation2;
                        animation2 = ObjectAnimator.ofFloat(timePickerValue, "scaleY", 1f, 0f);
                        animation2.setDuration(250);
                        animation2.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                timePickerValue.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });

                        animation2.start();
                    } else {
                        animation = ObjectAnimator.ofFloat(finalViewArrow, "rotation", 90f);
                        animation.setDuration(500);
                        animation.start();

                        timePickerValue.setPivotX(0f);
                        timePickerValue.setPivotY(0f);
                        timePickerValue.setVisibility(View.VISIBLE);

                        ObjectAnimator animation2;
                        animation2 = ObjectAnimator.ofFloat(timePickerValue, "scaleY", 0f, 1f);
                        animation2.setDuration(250);
                        animation2.start();

                        if ((question.mAnswer != null) && (!question.mAnswer.isEmpty())) {
                            viewAnswerSet.setVisibility(View.VISIBLE);
                        } else {
                            viewAnswerSet.setVisibility(View.GONE);
                        }
                    }
                }
            };
            viewArrow.setOnClickListener(onClickListener);
            timeLabel.setOnClickListener(onClickListener);
            timeLabel.setText(question.mDescription);

            holder.mLabel = timeLabel;
            holder.mView = v;
        }

        // Every row that was built gets full width, wrap-content height, 5 dp side margins, and
        // its question as the view tag.
        if (v != null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // For example, 5 dp at density 2.0 becomes 10 px.
            int dpMarginSides = dpToPx(getActivity(), 5);
            params.setMargins(dpMarginSides, 0, dpMarginSides, 0);
            v.setLayoutParams(params);
            v.requestLayout();
            v.setTag(question);
        }

        return holder;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 5 dp at density 1.5
     * gives 7.5 + 0.5 = 8.0, so 8 px.
     */
    private static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Expects a JSON object holding an "answers" array and reads each element as a string into a
     * spinner adapter. Any parse failure is printed and an empty adapter is returned, so the
     * result is never null.
     */
    private ArrayAdapter<CharSequence> parseMultipleChoiceItems(String extras) {
        ArrayAdapter<CharSequence> adapter;
        String[] answers;
        JSONObject multipleChoiceResult;
        JSONArray possibleAnswers;

        try {
            multipleChoiceResult = new JSONObject(extras);

            possibleAnswers = multipleChoiceResult.getJSONArray("answers");
            answers = new String[possibleAnswers.length()];
            for (int i = 0; i < possibleAnswers.length(); i++) {
                answers[i] = possibleAnswers.getString(i);
            }

            adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, answers);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } catch (Exception e) {
            e.printStackTrace();

            adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, new String[]{});
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        return adapter;

    }

    /**
     * Posts a single question's answer on a new plain thread. On a successful response, the answer
     * is mirrored into the local data source, updating an existing row or creating one. The post
     * uses the groupID argument, while the local row is keyed by the detail's own mGroupID, and
     * nothing is reported back to the UI.
     */
    private void answerQuestion(final String url,
                                final String sessionKey,
                                final TwentyFourDataSource datasource,
                                final int groupID,
                                final SupplementaryQuestion question) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                JSONObject result;

                result = HttpWrapper.doJSONPost(url, MessageBuilder.answerSupplementaryQuestion(sessionKey, question.mID, groupID, question.mAnswer)).getResponseJSON();
                if (result != null) {
                    try {
                        // A missing or non-boolean "success" key throws here. The exception is
                        // caught and printed, and nothing is stored locally.
                        if (result.getBoolean("success")) {
                            if (mDataSource.hasSupplementaryQuestionAnswer(question.mID, mSupplementaryDetail.mGroupID)) {
                                mDataSource.updateSupplementaryQuestionAnswer(question.mID, mSupplementaryDetail.mGroupID, question.mAnswer);
                            } else {
                                mDataSource.createSupplementaryQuestionAnswer(question.mID, mSupplementaryDetail.mGroupID, question.mAnswer);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Sends every answer of the detail in one request. The save button is disabled for the
     * duration and enabled again in onPostExecute, whatever the outcome.
     */
    private class AnswerQuestions extends AsyncTask<JSONObject, JSONObject, JSONObject> {
        private Button mButtonSave;

        AnswerQuestions(Button saveButton) {
            super();

            mButtonSave = saveButton;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (mButtonSave != null) {
                mButtonSave.setEnabled(false);
            }
        }

        @Override
        protected JSONObject doInBackground(JSONObject... jsonObjects) {
            JSONObject result = null;
            try {
                // One request carries the session auth key, the group id and the full question
                // list with each question's current mAnswer string.
                result = HttpWrapper.doJSONPost(mAnswerURL, MessageBuilder.answerSupplementaryQuestions(SessionManager.getAuthKey(getActivity()), mSupplementaryDetail.mGroupID, mSupplementaryDetail.mQuestions)).getResponseJSON();
                if (result != null) {
                    if (result.getBoolean("success")) {
                        for (SupplementaryQuestion question: mSupplementaryDetail.mQuestions) {
                            // Each answer is written to the local store only after the server
                            // reports success. An existing row for the question and group is
                            // updated and a missing one is created, so the store ends up with one
                            // row per pair.
                            if (mDataSource.hasSupplementaryQuestionAnswer(question.mID, mSupplementaryDetail.mGroupID)) {
                                mDataSource.updateSupplementaryQuestionAnswer(question.mID, mSupplementaryDetail.mGroupID, question.mAnswer);
                            } else {
                                mDataSource.createSupplementaryQuestionAnswer(question.mID, mSupplementaryDetail.mGroupID, question.mAnswer);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure during the post or the local writes turns the result into null,
                // which onPostExecute reports as a failed save.
                result = null;
            }

            return result;
        }

        protected void onPostExecute(JSONObject result) {
            try {
                // A null result makes getBoolean throw, so it falls into the catch below and shows
                // the failure toast, but only while the fragment still has an activity.
                if (result.getBoolean("success")) {
                    ToastWrapper.displayMessage(getActivity(), getString(R.string.message_supplementarydetailsave_success, mSupplementaryDetail.mDescription), Toast.LENGTH_SHORT);
                    // The listener is optional and is called only on a successful save.
                    if (mListener != null) {
                        mListener.onSupplementaryDetailSaved();
                    }
                } else {
                    ToastWrapper.displayMessage(getActivity(), getString(R.string.message_supplementarydetailsave_failed, mSupplementaryDetail.mDescription), Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                if (getActivity() != null) {
                    ToastWrapper.displayMessage(getActivity(), getString(R.string.message_supplementarydetailsave_failed, mSupplementaryDetail.mDescription), Toast.LENGTH_LONG);
                }
            }
            // The save button is enabled again after success, failure or exception alike.
            if (mButtonSave != null) {
                mButtonSave.setEnabled(true);
            }
        }
    }

    /**
     * Callback the hosting code supplies through newInstance. It is invoked once per successful
     * save.
     */
    public interface SupplementaryDetailListener {

        void onSupplementaryDetailSaved();
    }

    /**
     * Pairs a question's row with the view whose width scaleQuestionList equalises: the label, or
     * the checkbox itself for checkbox rows.
     */
    private class SupplementaryQuestionHolder {

        View mLabel;
        View mView;
    }
}
