/*
 * Groups supplementary questions and reports how many are answered. An answer counts only when it
 * is neither null nor empty, and the counts feed both the completion check and an "answered/total"
 * label.
 */
package dalnevo.twentyfourcoms.library.model;

import java.util.List;

public class SupplementaryDetail
{
    public int mID;

    public int mGroupID;

    public String mGroupName;

    public boolean mRequired;

    public String mDescription;

    public List<SupplementaryQuestion> mQuestions;

    public int getNumberOfQuestions()
    {
        return mQuestions == null ? 0 : mQuestions.size();
    }

    public int getNumberOfAnsweredQuestions()
    {
        int answered =0;
        if(mQuestions != null)
        {
            for(SupplementaryQuestion question : mQuestions)
            {
                if(question.mAnswer == null || question.mAnswer.equals(""))
                {
                    continue;
                }
                answered++;
            }
        }
        return answered;
    }

    public boolean isAnswered()
    {
        // True when every question is answered. With a null question list both counts are 0, so
        // such a detail counts as answered.
        return getNumberOfAnsweredQuestions() - getNumberOfQuestions() == 0;
    }

    public String getQuestionAnsweredText()
    {
        // For example, 2 of 5 questions answered gives "2/5".
        return String.format("%d/%d", getNumberOfAnsweredQuestions(), getNumberOfQuestions());
    }
}
