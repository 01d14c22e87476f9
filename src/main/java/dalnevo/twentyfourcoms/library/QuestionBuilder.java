/*
 * Builds one Android input row for a SupplementaryQuestion and picks its layout by the exact
 * mDataType string: text, multiplechoice, datetime, checkbox, date or time. In each branch,
 * listeners write the user's input back into question.mAnswer as a string, and most branches also
 * show or hide an "answer set" indicator depending on whether mAnswer is empty. The stored formats
 * differ by type: free text, a comma-joined choice list, Unix seconds for date and datetime,
 * seconds since midnight for time, and "true" or "false" for the checkbox. Once a row is built, it
 * gets margins and the question is set as its tag; an unmatched type yields null.
 */
package dalnevo.twentyfourcoms.library;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import dalnevo.twentyfourcoms.library.model.SupplementaryQuestion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stateless helper; all of its work is done by the static builder below and its pixel-conversion
 * helper.
 */
public class QuestionBuilder {

    /**
     * Requires a non-null mDataType, because equals is called on it. The question is changed in
     * two ways: the checkbox, date, datetime and time branches overwrite mAnswer right away with a
     * default, and the listeners change it later. Returns null when no branch matches.
     */
    public static View supplementaryQuestionToView(Context context, LayoutInflater inflater, final SupplementaryQuestion question) {

        View v = null;

        // Either font may be null; every setTypeface call below is guarded, so the layout's
        // default typeface stays in that case.
        Typeface fontBold = Fonts.getBoldFont();
        Typeface fontRegular = Fonts.getRegularFont();

        if (question.mDataType.equals("text")) {
            // Inflating with a null parent drops the root's XML layout params, which is why
            // explicit LinearLayout params are applied near the end of the method.
            v = inflater.inflate(R.layout.question_text, null);
            final TextView textViewLabel = (TextView) v.findViewById(R.id.textViewLabel);
            EditText editTextValue = (EditText) v.findViewById(R.id.editTextValue);
            final View viewAnswerSet = v.findViewById(R.id.imageViewSet);
            if (null != fontBold) textViewLabel.setTypeface(fontBold);
            if (null != fontRegular) editTextValue.setTypeface(fontRegular);

            textViewLabel.setText(question.mDescription);
            // The keyboard and input filtering come from the question, so a numeric question can
            // get a numeric keyboard without this class knowing about it.
            editTextValue.setInputType(question.getInputType());
            // The prior answer is shown before the TextWatcher is attached, so this setText fires
            // no callback; the indicator's first state is therefore set explicitly after the
            // listener.
            editTextValue.setText(question.mAnswer);

            editTextValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit replaces mAnswer with the full current text; clearing the field
                    // stores "" and hides the indicator.
                    question.mAnswer = s.toString();
                    if (!question.mAnswer.isEmpty())
                        viewAnswerSet.setVisibility(View.VISIBLE);
                    else viewAnswerSet.setVisibility(View.GONE);
                }
            });

            // mAnswer may still be null here, since only the watcher assigns it in this branch;
            // null and "" both hide the indicator.
            if (null == question.mAnswer || question.mAnswer.isEmpty()) {
                viewAnswerSet.setVisibility(View.GONE);
            } else {
                viewAnswerSet.setVisibility(View.VISIBLE);
            }

        } else if (question.mDataType.equals("multiplechoice")) {
            v = inflater.inflate(R.layout.question_multiplechoice, null);
            final TextView textViewLabel = (TextView) v.findViewById(R.id.textViewLabel);
            View moreIcon = v.findViewById(R.id.imageViewMoreIcon);
            final TextView textViewAnswer = (TextView) v.findViewById(R.id.textViewAnswer);
            final View viewAnswerSet = v.findViewById(R.id.imageViewSet);
            if (null != fontBold) textViewLabel.setTypeface(fontBold);

            // One listener is shared by the label, the answer text and the more icon, so tapping
            // any of the three opens the same dialog.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(final View v) {
                    // The dialog reports the tapped position as which, and it is used to index
                    // this array; it therefore has to line up with the array that
                    // getMultipleChoiceAnswers gives to setItems.
                    final String[] possibleAnswers = question.getMultipleChoiceAnswers();
                    // Single-choice questions get a plain list that closes on one tap; all others
                    // get a checkbox list confirmed with OK.
                    if (question.isSingleChoice()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle(question.mDescription)
                                .setItems(question.getMultipleChoiceAnswers(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Choosing an item stores its label as the whole answer,
                                        // replacing any earlier choice.
                                        question.mAnswer = possibleAnswers[which];
                                        textViewAnswer.setText(question.mAnswer);
                                        if (null != question.mAnswer && !question.mAnswer.isEmpty())
                                            viewAnswerSet.setVisibility(View.VISIBLE);
                                        else
                                            viewAnswerSet.setVisibility(View.GONE);
                                    }
                                });
                        builder.create().show();
                    } else {
                        // A fresh list on each click, seeded from the stored answer, so OK
                        // rebuilds the full selection and not only the toggles made in this
                        // dialog.
                        final List<String> mSelectedItems = new ArrayList<>();

                        if (null != question.mAnswer && !question.mAnswer.isEmpty()) {
                            // Stored multi-answers use ", " as the separator (see the OK handler);
                            // splitting on "," and trimming reverses that, e.g. "Red, Blue" gives
                            // Red and Blue.
                            String[] answers = question.mAnswer.split(",");
                            for (int i = 0; i < answers.length; i++)
                                mSelectedItems.add(answers[i].trim());
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle(question.mDescription);
                        // The initial check marks come from getCheckedAnswers, while
                        // mSelectedItems was seeded from mAnswer; after that, each toggle adds or
                        // removes a label by its text.
                        builder.setMultiChoiceItems(possibleAnswers, question.getCheckedAnswers(),
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which,
                                                        boolean isChecked) {
                                        if (isChecked) {
                                            mSelectedItems.add(possibleAnswers[which]);
                                        } else {
                                            // List.remove(Object) drops the first equal string, so
                                            // unchecking removes one occurrence of that label.
                                            mSelectedItems.remove(possibleAnswers[which]);
                                        }
                                    }
                                });
                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Joins the selection in the order it was built: one item is
                                // stored as-is, several become e.g. ["Red","Blue"] to "Red, Blue"
                                // with no trailing separator, and none becomes "".
                                if (mSelectedItems.size() == 1)
                                    question.mAnswer = mSelectedItems.get(0);
                                else if (mSelectedItems.size() > 1) {
                                    question.mAnswer = "";
                                    for (int i = 0; i < mSelectedItems.size(); i++) {
                                        if (i + 1 == mSelectedItems.size())
                                            question.mAnswer += mSelectedItems.get(i);
                                        else
                                            question.mAnswer += mSelectedItems.get(i) + ", ";
                                    }
                                } else
                                    question.mAnswer = "";
                                textViewAnswer.setText(question.mAnswer);
                                if (null != question.mAnswer && !question.mAnswer.isEmpty())
                                    viewAnswerSet.setVisibility(View.VISIBLE);
                                else
                                    viewAnswerSet.setVisibility(View.GONE);
                            }
                        });
                        // Cancel leaves mAnswer and the displayed text unchanged; the working list
                        // is simply discarded.
                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.create().show();
                    }
                }
            };


            // Shows the prior answer, if any, in the row before any dialog is opened.
            textViewLabel.setText(question.mDescription);
            textViewAnswer.setText(question.mAnswer);
            textViewLabel.setOnClickListener(onClickListener);
            textViewAnswer.setOnClickListener(onClickListener);
            moreIcon.setOnClickListener(onClickListener);

            if (null == question.mAnswer || question.mAnswer.isEmpty()) {
                viewAnswerSet.setVisibility(View.GONE);
            } else {
                viewAnswerSet.setVisibility(View.VISIBLE);
            }

        } else if (question.mDataType.equals("datetime")) {
            v = inflater.inflate(R.layout.question_datetime, null);
            final TextView textViewLabel = (TextView) v.findViewById(R.id.textViewLabel);
            if (null != fontBold) textViewLabel.setTypeface(fontBold);
            final DatePicker datePickerValue = (DatePicker) v.findViewById(R.id.datePickerValue);
            final TimePicker timePickerValue = (TimePicker) v.findViewById(R.id.timePickerValue);

            // -1 from the question means no bound; any other value is passed on as the
            // DatePicker's limit in milliseconds since the epoch.
            if (question.getMinimumDate() != -1)
                datePickerValue.setMinDate(question.getMinimumDate());
            if (question.getMaximumDate() != -1)
                datePickerValue.setMaxDate(question.getMaximumDate());

            final View viewAnswerSet = v.findViewById(R.id.imageViewSet);

            // The current moment, used both to start the date picker and as the default answer
            // assigned at the end of this branch.
            final Calendar cal = Calendar.getInstance();
            final View viewArrow = v.findViewById(R.id.imageViewArrow);

            // Checked before mAnswer is overwritten with the current time further down, so a
            // question with no prior answer starts with the indicator hidden even though it ends
            // up holding a value.
            if (null == question.mAnswer || question.mAnswer.isEmpty()) {
                viewAnswerSet.setVisibility(View.GONE);
            } else {
                viewAnswerSet.setVisibility(View.VISIBLE);
            }

            // Expands or collapses the pickers, using the arrow's rotation as the state: exactly
            // 90 means expanded, any other angle is treated as collapsed.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // The rotation is compared exactly, so a click during the 500 ms arrow
                    // animation, while the angle is in between, takes the expand branch.
                    if (viewArrow.getRotation() == 90) {
                        ObjectAnimator animation1 = ObjectAnimator.ofFloat(viewArrow, "rotation", 90f, 0f);
                        animation1.setDuration(500);
                        animation1.start();

                        ObjectAnimator animation2 = ObjectAnimator.ofFloat(datePickerValue, "scaleY", 1f, 0f);
                        animation2.setDuration(250);
                        ObjectAnimator animation3 = ObjectAnimator.ofFloat(timePickerValue, "scaleY", 1f, 0f);
                        animation3.setDuration(250);
                        // The picker is set to GONE only when its shrink finishes; hiding it first
                        // would remove it at once with no visible animation.
                        animation2.addListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                datePickerValue.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }
                        });
                        animation3.addListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                timePickerValue.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }
                        });
                        // The two pickers shrink at the same time, both over 250 ms, while the
                        // arrow turns back over 500 ms.
                        animation2.start();
                        animation3.start();
                    } else {
                        // The single-value form animates from the arrow's current angle to 90,
                        // which also completes an expand that was interrupted.
                        ObjectAnimator animation1 = ObjectAnimator.ofFloat(viewArrow, "rotation", 90f);
                        animation1.setDuration(500);
                        animation1.start();

                        // A top-left pivot makes scaleY grow the picker downward from its top edge
                        // instead of from its center.
                        datePickerValue.setPivotX(0);
                        datePickerValue.setPivotY(0);
                        // Made visible before scaling from 0, otherwise a GONE view would not be
                        // drawn while it grows.
                        datePickerValue.setVisibility(View.VISIBLE);
                        ObjectAnimator animation2 = ObjectAnimator.ofFloat(datePickerValue, "scaleY", 0f, 1f);
                        animation2.setDuration(250);
                        timePickerValue.setVisibility(View.VISIBLE);
                        timePickerValue.setPivotX(0);
                        timePickerValue.setPivotY(0);
                        ObjectAnimator animation3 = ObjectAnimator.ofFloat(timePickerValue, "scaleY", 0f, 1f);
                        animation3.setDuration(250);
                        animation2.start();
                        animation3.start();

                        if (null == question.mAnswer || question.mAnswer.isEmpty()) {
                            viewAnswerSet.setVisibility(View.GONE);
                        } else {
                            viewAnswerSet.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
            textViewLabel.setOnClickListener(onClickListener);
            viewArrow.setOnClickListener(onClickListener);

            // Starts the picker on today's date; the listener records only later changes, and the
            // default answer is set separately below.
            datePickerValue.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

                        @Override
                        public void onDateChanged(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                            Calendar cal = Calendar.getInstance();
                            // Joins the picked date with the time picker's current hour and
                            // minute; seconds and milliseconds stay as they were at getInstance,
                            // and the division by 1000 then drops the milliseconds.
                            cal.set(year, monthOfYear, dayOfMonth, timePickerValue.getCurrentHour(),
                                    timePickerValue.getCurrentMinute());
                            // Stored as whole Unix seconds in decimal, e.g. 1700000000123 ms
                            // becomes "1700000000"; this text is never empty, so the indicator is
                            // shown.
                            question.mAnswer = String.valueOf(cal.getTimeInMillis() / 1000);
                            if (!question.mAnswer.isEmpty())
                                viewAnswerSet.setVisibility(View.VISIBLE);
                            else
                                viewAnswerSet.setVisibility(View.GONE);
                        }
                    });

            timePickerValue.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    // Same as the date listener, but takes the date from the date picker and the
                    // new hour and minute from this callback.
                    Calendar cal = Calendar.getInstance();
                    cal.set(datePickerValue.getYear(), datePickerValue.getMonth(),
                            datePickerValue.getDayOfMonth(), hourOfDay, minute);
                    question.mAnswer = String.valueOf(cal.getTimeInMillis() / 1000);
                    if (!question.mAnswer.isEmpty())
                        viewAnswerSet.setVisibility(View.VISIBLE);
                    else
                        viewAnswerSet.setVisibility(View.GONE);
                }
            });

            // Overwrites any previous answer with the current moment in seconds, so the question
            // has a value even if the user never opens the pickers.
            question.mAnswer = String.valueOf(cal.getTimeInMillis() / 1000);
            textViewLabel.setText(question.mDescription);

        } else if (question.mDataType.equals("checkbox")) {
            v = inflater.inflate(R.layout.question_checkbox, null);
            CheckBox checkBoxValue = (CheckBox) v.findViewById(R.id.checkboxValue);
            checkBoxValue.setText(question.mDescription);
            // A listener does not fire for the state the box already has, so the current state is
            // recorded separately after it is attached.
            checkBoxValue.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Formatting a boolean with %s gives "true" or "false".
                    question.mAnswer = String.format("%s", isChecked);
                }
            });
            if (null != fontRegular) checkBoxValue.setTypeface(fontRegular);
            // The box's initial state comes from the layout, not from the prior answer, and
            // replaces whatever mAnswer held.
            question.mAnswer = String.format("%s", checkBoxValue.isChecked());

        } else if (question.mDataType.equals("date")) {
            v = inflater.inflate(R.layout.question_date, null);
            final TextView textViewLabel = (TextView) v.findViewById(R.id.textViewLabel);
            if (null != fontBold) textViewLabel.setTypeface(fontBold);
            final View viewArrow = v.findViewById(R.id.imageViewArrow);
            final DatePicker datePickerValue = (DatePicker) v.findViewById(R.id.datePickerValue);

            final View viewAnswerSet = v.findViewById(R.id.imageViewSet);

            if (question.getMinimumDate() != -1)
                datePickerValue.setMinDate(question.getMinimumDate());
            if (question.getMaximumDate() != -1)
                datePickerValue.setMaxDate(question.getMaximumDate());

            if (null == question.mAnswer || question.mAnswer.isEmpty()) {
                viewAnswerSet.setVisibility(View.GONE);
            } else {
                viewAnswerSet.setVisibility(View.VISIBLE);
            }

            // Now, used to start the picker on today and for the default answer below.
            Calendar cal = Calendar.getInstance();
            datePickerValue.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                        public void onDateChanged(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                            Calendar cal = Calendar.getInstance();
                            // Midnight of the chosen day in the device's time zone; seconds and
                            // milliseconds are zeroed too, so picking the same day always gives
                            // the same value.
                            cal.set(year, monthOfYear, dayOfMonth, 0, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            question.mAnswer = String.valueOf(cal.getTimeInMillis() / 1000);
                            if (!question.mAnswer.isEmpty())
                                viewAnswerSet.setVisibility(View.VISIBLE);
                            else
                                viewAnswerSet.setVisibility(View.GONE);
                        }
                    });
            // The default keeps the current time of day, unlike the midnight value written when
            // the date is changed.
            question.mAnswer = String.valueOf(cal.getTimeInMillis() / 1000);

            // The same expand/collapse toggle as the datetime row, driving only the date picker.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (viewArrow.getRotation() == 90) {
                        ObjectAnimator animation1 = ObjectAnimator.ofFloat(viewArrow, "rotation", 90f, 0f);
                        animation1.setDuration(500);
                        animation1.start();
                        ObjectAnimator animation2 = ObjectAnimator.ofFloat(datePickerValue, "scaleY", 1f, 0f);
                        animation2.setDuration(250);
                        animation2.addListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                datePickerValue.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }
                        });
                        animation2.start();
                    } else {
                        ObjectAnimator animation1 = ObjectAnimator.ofFloat(viewArrow, "rotation", 90f);
                        animation1.setDuration(500);
                        animation1.start();

                        datePickerValue.setPivotX(0);
                        datePickerValue.setPivotY(0);
                        datePickerValue.setVisibility(View.VISIBLE);
                        ObjectAnimator animation2 = ObjectAnimator.ofFloat(datePickerValue, "scaleY", 0f, 1f);
                        animation2.setDuration(250);
                        animation2.start();
                        if (null == question.mAnswer || question.mAnswer.isEmpty()) {
                            viewAnswerSet.setVisibility(View.GONE);
                        } else {
                            viewAnswerSet.setVisibility(View.VISIBLE);
                        }
                    }

                }
            };

            viewArrow.setOnClickListener(onClickListener);
            textViewLabel.setOnClickListener(onClickListener);
            textViewLabel.setText(question.mDescription);

        } else if (question.mDataType.equals("time")) {
            v = inflater.inflate(R.layout.question_time, null);
            final TextView textViewLabel = (TextView) v.findViewById(R.id.textViewLabel);
            if (null != fontBold) textViewLabel.setTypeface(fontBold);
            final TimePicker timePickerValue = (TimePicker) v.findViewById(R.id.timePickerValue);
            final View viewArrow = v.findViewById(R.id.imageViewArrow);
            final View viewAnswerSet = v.findViewById(R.id.imageViewSet);
            // Now, used only for the default answer below; the time picker is not given this
            // value.
            Calendar cal = Calendar.getInstance();
            if (null == question.mAnswer || question.mAnswer.isEmpty()) {
                viewAnswerSet.setVisibility(View.GONE);
            } else {
                viewAnswerSet.setVisibility(View.VISIBLE);
            }
            timePickerValue.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(0, 0, 0, hourOfDay, minute);
                    // Seconds since midnight, e.g. 14:30 gives 14*3600 + 30*60 = 52200.
                    question.mAnswer = String.valueOf(hourOfDay * 60 * 60 + minute * 60);
                    if (!question.mAnswer.isEmpty())
                        viewAnswerSet.setVisibility(View.VISIBLE);
                    else
                        viewAnswerSet.setVisibility(View.GONE);
                }
            });

            // The same formula applied to the current clock time, so the seconds within the
            // current minute are dropped.
            question.mAnswer = String.valueOf(cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60);

            // The same expand/collapse toggle as the other picker rows, driving only the time
            // picker.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (viewArrow.getRotation() == 90) {

                        ObjectAnimator animation1 = ObjectAnimator.ofFloat(viewArrow, "rotation", 90f, 0f);
                        animation1.setDuration(500);
                        animation1.start();
                        ObjectAnimator animation2 = ObjectAnimator.ofFloat(timePickerValue, "scaleY", 1f, 0f);
                        animation2.setDuration(250);
                        animation2.addListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                timePickerValue.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }
                        });
                        animation2.start();
                    } else {
                        ObjectAnimator animation1 = ObjectAnimator.ofFloat(viewArrow, "rotation", 90f);
                        animation1.setDuration(500);
                        animation1.start();

                        timePickerValue.setPivotX(0);
                        timePickerValue.setPivotY(0);
                        timePickerValue.setVisibility(View.VISIBLE);
                        ObjectAnimator animation2 = ObjectAnimator.ofFloat(timePickerValue, "scaleY", 0f, 1f);
                        animation2.setDuration(250);

                        animation2.start();
                        if (null == question.mAnswer || question.mAnswer.isEmpty()) {
                            viewAnswerSet.setVisibility(View.GONE);
                        } else {
                            viewAnswerSet.setVisibility(View.VISIBLE);
                        }
                    }

                }
            };

            viewArrow.setOnClickListener(onClickListener);
            textViewLabel.setOnClickListener(onClickListener);
            textViewLabel.setText(question.mDescription);
        }

        // v stays null when mDataType matched no branch; layout and tagging are then skipped and
        // null is returned.
        if (null != v) {
            // 5 dp margins on the sides, 20 dp on top and none below; these LinearLayout params
            // take the place of the ones dropped when inflating with a null parent.
            int margin5dp = dpToPx(context, 5);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.setMargins(margin5dp, dpToPx(context, 20), margin5dp, 0);

            v.setLayoutParams(param);

            v.requestLayout();
            // The row carries the same question object its listeners update, so code holding only
            // the view can reach the current answer.
            v.setTag(question);
        }

        return v;
    }

    /**
     * Converts density-independent pixels to pixels and rounds half up by adding 0.5 before the
     * int cast, e.g. at density 2.75, 5 dp gives 13.75 + 0.5, so 14, and 20 dp gives 55.5, so 55.
     */
    private static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density + 0.5f);
    }


}
