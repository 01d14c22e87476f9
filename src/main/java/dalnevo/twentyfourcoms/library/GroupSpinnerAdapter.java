/*
 * Spinner adapter showing groups under a leading select prompt, each row with the group's name and
 * code. Position 0 is the prompt and position n maps to mValues[n-1], so the count is the list
 * size plus one and getItem gives null for the prompt. Rows reuse the site row layout and look up
 * its two text views.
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

public class GroupSpinnerAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private String mLabelSelectGroup;
    private List<Group> mValues;

    public GroupSpinnerAdapter(List<Group> values, Context context) {
        super();
        mInflater = LayoutInflater.from(context);
        mValues = values;
        mLabelSelectGroup = context.getString(R.string.label_spinnerselectgroup);
    }

    @Override
    public int getCount() {
        // One extra row for the prompt; mValues must be non-null.
        return mValues.size() + 1;
    }

    @Override
    public Object getItem(int i) {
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
            rowView = mInflater.inflate(R.layout.row_site, viewGroup, false);
        }

        if (rowView.getTag() != null) {
            holder = (Holder) rowView.getTag();
        } else {
            holder = new Holder();
            // The row layout's site-name and site-code views carry the group name and group code.
            holder.mTextViewDescription = (TextView) rowView.findViewById(R.id.textViewSiteName);
            holder.mTextViewSiteCode = (TextView) rowView.findViewById(R.id.textViewSiteCode);
        }

        if (i == 0) {
            holder.mTextViewDescription.setText(mLabelSelectGroup);
        } else {
            Group grp = mValues.get(i - 1);
            holder.mTextViewDescription.setText(grp.mName);
            // E.g. position 2 shows the second group's name and its group code.
            holder.mTextViewSiteCode.setText(grp.mGroupCode);
        }

        return rowView;

    }

    private class Holder {
        public TextView mTextViewDescription;
        public TextView mTextViewSiteCode;
    }
}
