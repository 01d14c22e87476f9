/*
 * A list of reports that can list their report IDs, either all of them or only those not delivered
 * on location, and can sort itself by report ID. Both ID methods return a new list in the current
 * list order.
 */
package dalnevo.twentyfourcoms.library.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PostSet extends ArrayList<Report> {

    /**
     * Orders by report ID from highest to lowest: IDs 3, 9, 5 sort as 9, 5, 3.
     */
    private Comparator<Report> mComparatorDesc = new Comparator<Report>()
    {
        @Override
        public int compare(Report lhs, Report rhs) {
            return rhs.mReportID - lhs.mReportID;
        }
    };

    public List<Integer> GetPostIDs()
    {
        List<Integer> postIDS = new ArrayList<Integer>(this.size());
        for(Report report: this)
        {
            postIDS.add(report.mReportID);
        }
        return postIDS;
    }

    /**
     * Keeps only reports whose mReceiveOnLocation is false.
     */
    public List<Integer> GetPostIDsNotReceiveOnLocation()
    {
        List<Integer> postIDS = new ArrayList<Integer>(this.size());
        for(Report report: this)
        {
            if(report.mReceiveOnLocation == false)
            {
                postIDS.add(report.mReportID);
            }
        }
        return postIDS;
    }

    public void sortOnIDDesc()
    {
        Collections.sort(this, mComparatorDesc);
    }
}
