/*
 * Shows a list of strings in a RecyclerView, with one row_tag row per string in a bold font. The
 * adapter keeps the list it was given, so binding and getItemCount read later changes to it,
 * though nothing here notifies the view of such changes.
 */
package dalnevo.twentyfourcoms.library;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

    private List<String> mItemList;

    TagAdapter(List<String> itemList) {
        this.mItemList = itemList;
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout parameters on row_tag's root are not resolved
        // against the RecyclerView.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tag, null);
        return new TagViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        // The typeface is set on every bind because holders are recycled between positions.
        holder.mTextViewTagDescription.setTypeface(Fonts.getBoldFont());
        holder.mTextViewTagDescription.setText(mItemList.get(position));
    }

    @Override
    public int getItemCount() {
        return this.mItemList.size();
    }

    class TagViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextViewTagDescription;

        TagViewHolder(View itemView) {
            super(itemView);
            mTextViewTagDescription = (TextView) itemView.findViewById(R.id.textViewDescription);
        }
    }
}
