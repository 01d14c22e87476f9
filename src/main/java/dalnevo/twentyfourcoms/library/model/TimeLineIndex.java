/*
 * Keeps reports in arrival order and merges batches by ID without sorting. Each merge appends new
 * reports or replaces changed ones in place, and skips reports whose mLastChangeDate is unchanged.
 * addPosts returns a RangeChanged that spans from the lowest touched index to the end of the list.
 */
package dalnevo.twentyfourcoms.library.model;

import dalnevo.twentyfourcoms.library.RangeChanged;

import java.util.ArrayList;
import java.util.List;

public class TimeLineIndex
{
    private  List<Report> mPosts;

    private class PostAdded
    {
        int mInsertID;

        boolean mUpdated;

        private PostAdded()
        {

        }

    }

    /**
     * Sets mInsertID to where the report went: its existing index when replaced, or the last index
     * when appended. Returns null when the report is unchanged.
     */
    private PostAdded addPost(Report post)
    {
        int counter = 0;
        PostAdded added = new PostAdded();
        for(Report posts : mPosts)
        {
            if(posts.mReportID == post.mReportID)
            {
                if(posts.mLastChangeDate == post.mLastChangeDate)
                {
                    added = null;
                    return added;
                }

                mPosts.set(counter, post);
                added.mUpdated = true;
                added.mInsertID = counter;
                return added;
            }
            counter ++;
        }

        mPosts.add(post);
        added.mInsertID = mPosts.size() - 1;

        return added;
    }

    public int getPostCount()
    {
        return mPosts.size();
    }

    public List<Report> getPosts()
    {
        return mPosts;
    }

    public TimeLineIndex()
    {
        mPosts = new ArrayList<Report>();
    }

    /**
     * For example, with 10 reports, replacing index 3 and appending one gives insertIndex 3 and
     * mCount 11 - 3 = 8. When nothing changes, mFrom and mCount stay 0. The batch must not be
     * null, because it is iterated directly.
     */
    public RangeChanged addPosts(List<Report> postList)
    {
        int insertIndex = -1;
        int counterUpdate = 0;
        RangeChanged rangeChanged = new RangeChanged();
        rangeChanged.mFrom = 0;
        rangeChanged.mCount = 0;

        for(Report report : postList)
        {
            PostAdded added = addPost(report);
            if(added != null)
            {
                if(insertIndex == -1)
                {
                    insertIndex = added.mInsertID;
                }
                else if(added.mInsertID < insertIndex){
                    insertIndex = added.mInsertID;
                }

                counterUpdate = mPosts.size() - insertIndex;

                if(added.mUpdated)
                {
                    rangeChanged.mUpdated = true;
                }
            }
        }

        if(counterUpdate > 0)
        {
            rangeChanged.mFrom = insertIndex;
            rangeChanged.mCount = counterUpdate;
        }

        return rangeChanged;
    }

    public void clear()
    {
        mPosts.clear();
    }

    /**
     * Returns the removed index, or -1 when no report has that ID.
     */
    public int removePost(int postID)
    {
        int selectedIndex = -1;
        for(int i = 0; i < mPosts.size(); i++)
        {
            if(mPosts.get(i).mReportID == postID)
            {
                selectedIndex = i;
                break;
            }
        }
        if(selectedIndex != -1)
        {
            mPosts.remove(selectedIndex);
        }

        return selectedIndex;
    }
}
