/*
 * Holds a form's settings and its list of supplementary questions, and counts how many questions
 * are answered to build a progress label such as "2/5".
 */
package dalnevo.twentyfourcoms.library.model;

import java.util.List;

public class Form {
    public int mID;
    public String mDescription;
    public boolean mAllowPublic;
    public boolean mAllowPrivate;
    public int mGroupID;
    public boolean mPhotoRequired;
    public boolean mLocationRequired;
    public List<SupplementaryQuestion> mQuestions;

    public int getNumberOfQuestions()
    {
        // A null list counts as zero questions, so the label becomes "0/0".
        if(mQuestions == null)
            return 0;

        return mQuestions.size();
    }
    public int getNumberOfAnsweredQuestions()
    {
        if(mQuestions == null)
            return 0;

        int numberAnswered = 0;
        for(SupplementaryQuestion sq : mQuestions)
        {
            // A null or empty answer counts as unanswered. An answer of only spaces counts as
            // answered.
            if(sq.mAnswer == null || sq.mAnswer.equals(""))
                continue;
            numberAnswered++;
        }

        return numberAnswered;
    }
    public String getQuestionAnsweredText()
    {
        return String.format("%d/%d", getNumberOfAnsweredQuestions(), getNumberOfQuestions());
    }
}
