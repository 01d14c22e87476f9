/*
 * Spinner adapter listing groups behind a leading prompt row. Position 0 shows the prompt text and
 * position n shows mValues[n-1], so the count is the list size plus one and getItem returns null
 * for the prompt. Each row is a single inflated TextView whose text is set per position.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.model.Group;

import java.util.List;

public class GroupEmergencySpinnerAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private String mLabelSelectGroupEmergencyNumber;
    private List<Group> mValues;

    public GroupEmergencySpinnerAdapter(List<Group> values, Context context) {
        super();
        mInflater = LayoutInflater.from(context);
        mValues = values;
        mLabelSelectGroupEmergencyNumber = context.getString(R.string.label_selectgroupemergencynumber);
    }

    @Override
    public int getCount() {
        // One extra row for the prompt: an empty list still gives one row, and mValues must be
        // non-null.
        return mValues.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // Position 0 is the "select" label, groups start at position 1
        return i > 0 ? mValues.get(i - 1) : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        View rowView = view;

        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.row_groupemergencynumber, viewGroup, false);
        }

        if (rowView.getTag() != null) {
            holder = (Holder) rowView.getTag();
        } else {
            holder = new Holder();
            // The inflated row layout is itself the TextView, so it is cast directly rather than
            // searched.
            holder.mTextViewDescription = (TextView) rowView;
        }

        if (i == 0) {
            holder.mTextViewDescription.setText(mLabelSelectGroupEmergencyNumber);
        } else {
            // Undoes the prompt offset, e.g. position 1 shows the first group's name.
            Group grp = mValues.get(i-1);
            holder.mTextViewDescription.setText(grp.mName);
        }

        return rowView;

    }

    private class Holder {
        public TextView mTextViewDescription;
    }
}
