/*
 * Pairs a question ID with the answer text given for it.
 */
package dalnevo.twentyfourcoms.library.model;

public class FormAnswer {
    public int mQuestionID;
    public String mAnswer;

    public FormAnswer(int questionID, String answer)
    {
        mQuestionID = questionID;
        mAnswer = answer;
    }
}
