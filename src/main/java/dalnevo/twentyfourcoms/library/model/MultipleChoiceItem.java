package dalnevo.twentyfourcoms.library.model;

/**
 * A choice for questions with a
 * multiplechoice QuestionType.
 */
public class MultipleChoiceItem {

    /**
     * One option of a multiple-choice question, identified by mIndex.
     */
    public int mIndex;
    public String mDescription;
}
