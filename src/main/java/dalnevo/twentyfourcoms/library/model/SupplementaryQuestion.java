/*
 * Describes one supplementary question and reads its display and validation settings from the JSON
 * text in mDataExtras. Each getter parses that JSON again and falls back to a fixed default when
 * parsing fails or the key is missing. A null or malformed mDataExtras therefore yields the
 * defaults instead of an exception. getCheckedAnswers combines the option list from the JSON with
 * the stored answer to mark which options are selected.
 */
package dalnevo.twentyfourcoms.library.model;

import android.text.InputType;

import dalnevo.twentyfourcoms.library.DateFormats;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupplementaryQuestion
{
    /**
     * Possible values of mDataType.
     */
    public static final String DATATYPEDATE = "date";

    public static final String DATATYPETIME = "time";

    public static final String DATATYPEDATETIME = "datetime";

    public static final String DATATYPEMULTIPLECHOICE = "multiplechoice";

    public static final String DATATYPECHECKBOX = "checkbox";

    public static final String DATATYPETEXT = "text";

    /**
     * Possible values of the "inputType" key in mDataExtras, which getInputType maps to Android
     * input types.
     */
    public static final String INPUTTYPEEMAIL = "email";

    public static final String INPUTTYPENUMBERIC = "numeric";

    public static final String INPUTTYPETEXT = "text";

    public int mID;

    public String mDataType;

    public String mDataExtras;

    public String mDescription;

    /**
     * An answer that is null or empty counts as unanswered in SupplementaryDetail.
     */
    public String mAnswer;

    /**
     * Defaults to false when the "required" key is missing or is not a boolean.
     */
    public boolean isRequired()
    {
        boolean required = false;
        try
        {
            required =  new JSONObject(mDataExtras).getBoolean("required");
        }
        catch(Exception ex)
        {

        }
        return required;
    }

    /**
     * Defaults to true, so a question without a "singlechoice" flag allows only one choice.
     */
    public boolean isSingleChoice()
    {
        boolean singleChoice = true;
        try
        {
            singleChoice =  new JSONObject(mDataExtras).getBoolean("singlechoice");
        }
        catch(Exception ex)
        {
        }

        return singleChoice;
    }

    /**
     * Any value other than "email" or "numeric", including "text", keeps plain text input.
     */
    public int getInputType()
    {
        int inputType = InputType.TYPE_CLASS_TEXT;
        try
        {
            String sInputType =  new JSONObject(mDataExtras).getString("inputType");
            if(sInputType.equals(INPUTTYPEEMAIL))
            {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            }
            else if(sInputType.equals(INPUTTYPENUMBERIC))
            {
                inputType = InputType.TYPE_CLASS_NUMBER;
            }
        }
        catch(Exception ex)
        {
        }

        return inputType;
    }

    public int getMaxLength()
    {
        // -1 means no maximum was given or it could not be read.
        int maxLength = -1;
        try
        {
            maxLength =  new JSONObject(mDataExtras).getInt("maxLength");
        }
        catch(Exception ex)
        {

        }

        return maxLength;
    }

    public int getMinLength()
    {
        // -1 means no minimum was given or it could not be read.
        int minLength = -1;
        try
        {
            minLength =  new JSONObject(mDataExtras).getInt("minLength");
        }
        catch(Exception ex)
        {

        }

        return minLength;
    }

    /**
     * Returns the "minDate" value in epoch milliseconds, parsed with the standard date format. It
     * returns -1 when the key is missing, when the value cannot be parsed, or when it is one of
     * the two strings treated as an unset date.
     */
    public long getMinimumDate()
    {
        long minDate = -1;
        try
        {
            String strMinDate =  new JSONObject(mDataExtras).getString("minDate");
            if(strMinDate.equals("0000-00-00 00:00:00") || strMinDate.equals("1970-01-01T00:00:00Z"))
            {
                return minDate;
            }

            Date date = DateFormats.getStandardDateFormat().parse(strMinDate);
            if(date != null)
            {
                minDate = date.getTime();
            }

        }
        catch(Exception ex)
        {
        }

        return minDate;
    }

    /**
     * Works like getMinimumDate, but reads the "maxDate" key.
     */
    public long getMaximumDate()
    {
        long maxDate = -1;
        try
        {
            String strMaxDate =  new JSONObject(mDataExtras).getString("maxDate");
            if(strMaxDate.equals("0000-00-00 00:00:00") || strMaxDate.equals("1970-01-01T00:00:00Z"))
            {
                return maxDate;
            }
            Date date = DateFormats.getStandardDateFormat().parse(strMaxDate);
            if(date != null)
            {
                maxDate = date.getTime();
            }
        }
        catch(Exception ex)
        {
        }

        return maxDate;
    }

    /**
     * Returns null when the "answers" array is missing or any entry cannot be read, so callers
     * must check for null.
     */
    public String[] getMultipleChoiceAnswers()
    {
        String[] answers;

        try
        {
            JSONArray jsonArray =  new JSONObject(mDataExtras).getJSONArray("answers");
            answers = new String[jsonArray.length()];
            for(int i = 0; i < jsonArray.length(); i++)
            {
                answers[i] = jsonArray.getString(i);
            }
        }
        catch(Exception ex)
        {
            answers = null;
        }

        return answers;
    }

    /**
     * Returns one flag per option, in the same order as getMultipleChoiceAnswers. It returns null
     * when there are no options or no answer. For example, options [A, B, C] with mAnswer "A, C"
     * give [true, false, true].
     */
    public boolean[] getCheckedAnswers()
    {
        String[] answers = getMultipleChoiceAnswers();
        boolean[] checkedAnswers = null;
        if(answers != null && mAnswer != null && !mAnswer.isEmpty())
        {
            checkedAnswers = new boolean[answers.length];
            // The dialogs store the chosen options joined with ", ".
            List<String> chosenAnswers = Arrays.asList(mAnswer.split(", "));
            for(int i = 0; i < answers.length; i++)
            {
                // An option is checked when it is one of the chosen options.
                if(chosenAnswers.contains(answers[i]))
                {
                    checkedAnswers[i] = true;
                }
                else
                {
                    checkedAnswers[i] = false;
                }
            }
        }
        return checkedAnswers;
    }
}
