/*
 * Keeps an in-memory list of reports ordered newest first by creation date and merges fetched
 * batches into it. addPosts sorts the batch and merges each report by ID through addPost. New
 * reports are added, reports whose mLastChangeDate differs replace the stored copy, and unchanged
 * ones are skipped. It then re-sorts the whole list and returns a RangeChanged giving the position
 * and span of the changed rows. getPostIDFrom, removePost and clearPostsAfter read or trim the
 * same list, which getPosts returns directly.
 */
package dalnevo.twentyfourcoms.library.model;

import dalnevo.twentyfourcoms.library.RangeChanged;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TimeLine
{
    private List<Report> mPosts;

    /**
     * Result of addPost; mUpdated marks that an existing entry was replaced rather than appended.
     */
    private class PostAdded
    {
        int mInsertID;

        boolean mUpdated;

        private PostAdded()
        {

        }

    }

    /**
     * Puts newer creation dates first by subtracting the left date from the right one.
     */
    private class DateComparator implements Comparator<Report> {
        @Override
        public int compare(Report lhs, Report rhs)
        {
            long date1 = lhs.mCreateDate;
            long date2 = rhs.mCreateDate;

            return (int)(date2 - date1);
        }
    }

    /**
     * Returns null when a report with the same ID and the same mLastChangeDate is already present,
     * so unchanged reports are not counted as changes. New reports are appended at the end, and
     * addPosts restores the date order afterwards.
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
                return added;
            }
            counter ++;
        }

        mPosts.add(post);

        return added;
    }

    public List<Report> getPosts()
    {
        return mPosts;
    }

    public TimeLine()
    {
        mPosts = new ArrayList<Report>();
    }

    /**
     * Walks from the oldest end and returns one less than the ID of the oldest report whose
     * mReceiveOnLocation is false. It returns 0 when the list is empty or every report has that
     * flag set. For example, if that report has ID 120, the result is 119.
     */
    public int getPostIDFrom()
    {
        int postIDFrom = 0;

        if(mPosts == null || mPosts.size() == 0)
        {
            return postIDFrom;
        }
        for(int index = mPosts.size() -1;0 <= index ; index --)
        {
            Report post = mPosts.get(index);
            if(post.mReceiveOnLocation == false)
            {
                return post.mReportID - 1;
            }
        }
        return postIDFrom;
    }

    public void clear()
    {
        mPosts.clear();
    }

	public RangeChanged addPosts(List<Report> postList)
    {
        RangeChanged rangeChanged = new RangeChanged();

        // A null or empty batch leaves the list unchanged and reports nothing changed.
        if(postList != null && postList.size() != 0)
        {
            int oldestPostID = -1;
            sortOnDate(postList);
            // After sorting, the first entry has the newest date, so it seeds both the newest and
            // the oldest trackers.
            long newestPostCreateDate = postList.get(0).mCreateDate;
            long oldestPostCreateDate = newestPostCreateDate;
            int newestPostID = postList.get(0).mReportID;
            for(Report post : postList)
            {
                PostAdded added = addPost(post);
                if(added != null)
                {
                    if(post.mCreateDate > newestPostCreateDate)
                    {
                        newestPostID = post.mReportID;
                        newestPostCreateDate = post.mCreateDate;
                    }

                    // Because the batch is sorted newest first, every counted report passes this
                    // test, so oldestPostID ends up as the last counted report.
                    if(post.mCreateDate <= oldestPostCreateDate)
                    {
                        oldestPostID = post.mReportID;
                        oldestPostCreateDate = post.mCreateDate;
                    }

                    if(added.mUpdated)
                    {
                        rangeChanged.mUpdated = true;
                    }
                    rangeChanged.mCount++;
                }
            }

            sortOnDate(mPosts);

            // Positions are looked up only after the whole list is re-sorted, because inserting
            // reports moves existing ones. For example, if changed reports land at positions 2 and
            // 5, mFrom is 2 and mCount becomes 5 - 2 + 1 = 4. That range also covers the unchanged
            // rows between them.
            rangeChanged.mFrom = getPosition(newestPostID);
            // With a single change, oldestPostID names that one report, so the range starts at its
            // position.
            if(rangeChanged.mCount == 1 && oldestPostID != -1)
            {
                rangeChanged.mFrom = getPosition(oldestPostID);

            }
            else if(rangeChanged.mCount > 1)
            {
                rangeChanged.mCount =  getPosition(oldestPostID) - rangeChanged.mFrom + 1;
            }
        }
        else
        {
            rangeChanged.mFrom = 0;
            rangeChanged.mCount = 0;
        }
        return rangeChanged;

    }

    /**
     * Linear search by ID; returns -1 when the ID is not in the list.
     */
    private int getPosition(int postID)
    {
        int counter = 0;
        for(Report posts : mPosts)
        {
            if(posts.mReportID == postID)
            {
                return counter;
            }
            counter ++;
        }

        return -1;
    }

    /**
     * One bubble-sort pass that moves a newer report ahead of its older neighbour and reports
     * whether any swap happened. sortOnDate repeats passes until none does. Reports with equal
     * dates are not swapped, so they keep their order.
     */
    private boolean sort(List<Report> timeList)
    {
        boolean orderChanged = false;

        for(int i=0; i<timeList.size(); i++)
        {
            if(i+1 >= timeList.size())
            {
                continue;
            }

            Report time1 = timeList.get(i);
            Report time2 = timeList.get(i+1);

            if(time2.mCreateDate > time1.mCreateDate){

                timeList.remove(i);
                timeList.add(i, time2);
                timeList.remove(i+1);
                timeList.add(i+1, time1);
                orderChanged = true;
            }
        }

        return orderChanged;
    }

    private void sortOnDate(List<Report> postList)
    {
        while(sort(postList));
    }

    /**
     * Returns the removed report's former index, or -1 when no report has that ID.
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

    /**
     * Drops reports from the end, the oldest ones, until at most amountOfReports remain. A value
     * of 0 or less empties the list.
     */
    public void clearPostsAfter(int amountOfReports)
    {
        while(mPosts.size() > amountOfReports)
        {
            mPosts.remove(mPosts.size() -1);
        }
    }
}
