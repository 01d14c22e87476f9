/*
 * Binds a list of Notification objects to rows of the row_notification layout, one row per item.
 * The list is held by reference, so removals and sorting here change the caller's list directly.
 * Each notification type reads its own payload keys and fills format patterns that are loaded from
 * string resources once, in the constructor. Unread rows are drawn in the bold font, and each row
 * starts an IconLoader for its icon. Row clicks are mapped back to an adapter position and passed
 * to the listener.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.model.Notification;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used only to turn a clicked row view back into its adapter position.
     */
    private RecyclerView mParentRecyclerView;
    private LayoutInflater mInflater;

    /**
     * The caller's list, not a copy; getItemCount needs it non-null, while getItem also copes with
     * null.
     */
    private List<Notification> mValues;
    private NotificationAdapterListener mListener;

    /**
     * format receives a Long, which SimpleDateFormat treats as milliseconds since the epoch, and
     * writes hour:minute before day-month-year in the device locale.
     */
    private SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault());

    /**
     * Format patterns for String.format in onBindViewHolder; the arguments depend on the type,
     * e.g. the new-post title gets siteName and its body gets username and the shortened message.
     */
    private String mNotificationTypeNewPost;
    private String mNotificationTypeNewComment;
    private String mNotificationTypeNewAgenda;
    private String mNotificationTypeNewMessage;
    private String mNotificationTypeNewGroupAuth;
    private String mNotificationTypeNewAlarm;
    private String mNotificationTypeNewAlarmBody;
    private String mNotificationTypeNewAlarmGeoFence;
    private String mNotificationTypeNewAlarmGeoFenceInsideBody;
    private String mNotificationTypeNewAlarmGeoFenceOutsideBody;
    private String mNotificationTypeNewPostBody;
    private String mNotificationTypeNewCommentBody;
    private String mNotificationTypeNewAgendaBody;
    private String mNotificationTypeNewMessageBody;
    private String mNotificationTypeNewGroupAuthAcceptedBody;
    private String mNotificationTypeNewGroupAuthDeclinedBody;

    /**
     * Either font may be null, and onBindViewHolder checks before applying it.
     */
    private Typeface mTypeFaceRegular;
    private Typeface mTypeFaceBold;

    public NotificationAdapter(RecyclerView recyclerView, NotificationAdapterListener listener, List<Notification> objects, Context context) {
        mInflater = LayoutInflater.from(context);
        mParentRecyclerView = recyclerView;
        mValues = objects;
        mListener = listener;

        // Resolving every pattern once here saves a resource lookup on each bind.
        mNotificationTypeNewPost = context.getString(R.string.notificationtype_newpost);
        mNotificationTypeNewComment = context.getString(R.string.notificationtype_newcomment);
        mNotificationTypeNewAgenda = context.getString(R.string.notificationtype_newagenda);
        mNotificationTypeNewMessage = context.getString(R.string.notificationtype_newmessage);
        mNotificationTypeNewGroupAuth = context.getString(R.string.notificationtype_groupauthorization);
        mNotificationTypeNewAlarm = context.getString(R.string.notificationtype_alarm);
        mNotificationTypeNewAlarmBody = context.getString(R.string.notificationtype_alarm_body);
        mNotificationTypeNewAlarmGeoFence = context.getString(R.string.notificationtype_geofencealarm);
        mNotificationTypeNewAlarmGeoFenceInsideBody = context.getString(R.string.notificationtype_geofencealarminside_body);
        mNotificationTypeNewAlarmGeoFenceOutsideBody = context.getString(R.string.notificationtype_geofencealarmoutside_body);
        mNotificationTypeNewPostBody = context.getString(R.string.notificationtype_newpost_body);
        mNotificationTypeNewCommentBody = context.getString(R.string.notificationtype_newcomment_body);
        mNotificationTypeNewAgendaBody = context.getString(R.string.notificationtype_newagenda_body);
        mNotificationTypeNewMessageBody = context.getString(R.string.notificationtype_newmessage_body);
        mNotificationTypeNewGroupAuthAcceptedBody = context.getString(R.string.notificationtype_groupauthorization_body_accepted);
        mNotificationTypeNewGroupAuthDeclinedBody = context.getString(R.string.notificationtype_groupauthorization_body_declined);

        mTypeFaceRegular = Fonts.getRegularFont();
        mTypeFaceBold = Fonts.getBoldFont();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Positions at or past the end, or a null list, give null instead of throwing.
     */
    public Notification getItem(int position) {
        return (mValues != null && mValues.size() > position) ? mValues.get(position) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.row_notification, parent, false);
        // A single shared listener serves every row and finds the item later from the row's
        // position.
        v.setOnClickListener(mOnItemClickListener);
        return new NotificationHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        NotificationHolder notificationHolder = (NotificationHolder) h;
        Notification notification = mValues.get(position);

        // If the bold font is null, unread rows fall through to the regular branch; if both fonts
        // are null, the recycled views keep whatever typeface they already had.
        if (!notification.mRead && mTypeFaceBold != null) {
            notificationHolder.mTextViewNotificationType.setTypeface(mTypeFaceBold);
            notificationHolder.mTextViewNotificationDate.setTypeface(mTypeFaceBold);
            notificationHolder.mTextViewNotificationMessage.setTypeface(mTypeFaceBold);
        } else if (mTypeFaceRegular != null) {
            notificationHolder.mTextViewNotificationType.setTypeface(mTypeFaceRegular);
            notificationHolder.mTextViewNotificationDate.setTypeface(mTypeFaceRegular);
            notificationHolder.mTextViewNotificationMessage.setTypeface(mTypeFaceRegular);
        }

        // mType decides which payload keys are read and which patterns are filled. Any type
        // without a case blanks the type and message lines.
        switch (notification.mType) {
            case Notification.TYPENEWREPORT:
                notificationHolder.mTextViewNotificationType.setText(String.format(mNotificationTypeNewPost, notification.getStringValue("siteName")));
                String message = notification.getStringValue("message");
                // Caps the preview at 50 characters: a 60-character message keeps its first 47 and
                // gains "...", giving exactly 50.
                if (message.length() > 50) {
                    message = message.substring(0, 47) + "...";
                }

                notificationHolder.mTextViewNotificationMessage.setText(
                        String.format(mNotificationTypeNewPostBody, notification.getStringValue("username"), message));

                // A failure to build or start the loader is only logged, so the date line below is
                // still set for this row.
                try {
                    new IconLoader(notification, notificationHolder.mImageViewIcon, true, notification.getStringValue("facebookID"))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Log.e(NotificationAdapter.class.getSimpleName(), e.getMessage());
                }
                break;
            case Notification.TYPENEWCOMMENT:
                // The comment text fills the body pattern, and the commenter's username fills the
                // title pattern.
                notificationHolder.mTextViewNotificationType.setText(String.format(mNotificationTypeNewComment, notification.getStringValue("username")));
                notificationHolder.mTextViewNotificationMessage.setText(
                        String.format(mNotificationTypeNewCommentBody, notification.getStringValue("comment")));

                try {
                    new IconLoader(notification, notificationHolder.mImageViewIcon, true, notification.getStringValue("facebookID"))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Log.e(NotificationAdapter.class.getSimpleName(), e.getMessage());
                }
                break;
            case Notification.TYPENEWAGENDA:
                notificationHolder.mTextViewNotificationType.setText(mNotificationTypeNewAgenda);
                // Unlike new posts and comments, the title here is a fixed string with no
                // arguments.
                notificationHolder.mTextViewNotificationMessage.setText(String.format(mNotificationTypeNewAgendaBody, notification.getStringValue("siteName")));

                try {
                    new IconLoader(notification, notificationHolder.mImageViewIcon, true, "")
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Log.e(NotificationAdapter.class.getSimpleName(), e.getMessage());
                }
                break;
            case Notification.TYPENEWMESSAGE:
                notificationHolder.mTextViewNotificationType.setText(mNotificationTypeNewMessage);
                notificationHolder.mTextViewNotificationMessage.setText(String.format(mNotificationTypeNewMessageBody, notification.getStringValue("username")));

                try {
                    new IconLoader(notification, notificationHolder.mImageViewIcon, true, notification.getStringValue("facebookID"))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Log.e(NotificationAdapter.class.getSimpleName(), e.getMessage());
                }
                break;
            case Notification.TYPENEWGROUPAUTHRESPONSE:
                notificationHolder.mTextViewNotificationType.setText(mNotificationTypeNewGroupAuth);

                // Both patterns take siteName; the authorized flag only picks accepted or declined
                // wording.
                if (notification.getBooleanValue("authorized"))
                    notificationHolder.mTextViewNotificationMessage.setText(String.format(mNotificationTypeNewGroupAuthAcceptedBody, notification.getStringValue("siteName")));
                else
                    notificationHolder.mTextViewNotificationMessage.setText(String.format(mNotificationTypeNewGroupAuthDeclinedBody, notification.getStringValue("siteName")));

                try {
                    new IconLoader(notification, notificationHolder.mImageViewIcon, true, "")
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Log.e(NotificationAdapter.class.getSimpleName(), e.getMessage());
                }
                break;
            case Notification.TYPETRACKERALARM:
                String alarmType = notification.getStringValue("type");
                String trackerName = notification.getStringValue("trackerName");
                String groupName = notification.getStringValue("siteName");

                notificationHolder.mTextViewNotificationType.setText(String.format(mNotificationTypeNewAlarm, groupName));
                // The body pattern takes the tracker name first and the alarm type second.
                notificationHolder.mTextViewNotificationMessage.setText(String.format(mNotificationTypeNewAlarmBody, trackerName, alarmType));

                try {
                    new IconLoader(notification, notificationHolder.mImageViewIcon, true, "")
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Log.e(NotificationAdapter.class.getSimpleName(), e.getMessage());
                }

                break;
            case Notification.TYPEGEOFENCEUPDATE:
                String name = notification.getStringValue("trackerName");
                String siteName = notification.getStringValue("siteName");
                notificationHolder.mTextViewNotificationType.setText(String.format(mNotificationTypeNewAlarmGeoFence, siteName));

                String geoFenceName = notification.getStringValue("geofenceName");
                // Only the exact value "inside" picks the inside pattern; every other state value
                // uses the outside pattern.
                if (notification.getStringValue("state").equals("inside")) {
                    notificationHolder.mTextViewNotificationMessage.setText(String.format(mNotificationTypeNewAlarmGeoFenceInsideBody, name, geoFenceName));
                } else {
                    notificationHolder.mTextViewNotificationMessage.setText(String.format(mNotificationTypeNewAlarmGeoFenceOutsideBody, name, geoFenceName));
                }
                try {
                    new IconLoader(notification, notificationHolder.mImageViewIcon, true, "")
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Log.e(NotificationAdapter.class.getSimpleName(), e.getMessage());
                }
                break;

            case Notification.TYPENOTIFICATION:
                // Title and body are shown as given, with no pattern, and this type starts no icon
                // loader.
                notificationHolder.mTextViewNotificationType.setText(notification.getStringValue("title"));
                notificationHolder.mTextViewNotificationMessage.setText(notification.getStringValue("body"));
                break;
            default:
                notificationHolder.mTextViewNotificationType.setText("");
                notificationHolder.mTextViewNotificationMessage.setText("");
        }

        // Runs for every type, including the default case.
        notificationHolder.mTextViewNotificationDate.setText(DATE_FORMAT.format(Long.valueOf(notification.mCreateDate)));
    }

    public void onItemRemove(RecyclerView.ViewHolder viewHolder, RecyclerView parent) {
        // Takes the holder's current adapter position so that the removed entry matches the row
        // the user acted on.
        int position = viewHolder.getAdapterPosition();
        mValues.remove(position);
        // notifyItemRemoved, not a full refresh, lets the RecyclerView animate only that row away.
        notifyItemRemoved(position);
    }

    public void sortOnDate() {
        // Passes repeat until one makes no swap. Dates [1, 3, 2] give [3, 1, 2] and then [3, 2, 1]
        // in the first pass, and a second pass with no swaps ends the loop. Lists of fewer than
        // two items are left alone.
        if (mValues.size() >= 2) {
            while (sortList());
        }
        // Called even when nothing moved, so every visible row is rebound.
        notifyDataSetChanged();
    }

    public void notifyItemUpdated(Notification n) {
        if (mValues == null || n == null) return;

        // Only the first entry with a matching ID is rebound; an ID that is not in the list
        // changes nothing.
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).mNotificationID == n.mNotificationID) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    // One bubble pass putting newer items first; returns true if anything was swapped.
    private boolean sortList() {
        boolean orderChanged = false;
        for (int i = 0; i < mValues.size(); i++) {
            // Stops the last index from reading past the end.
            if ((i + 1) < mValues.size()) {
                Notification findLaterItem = mValues.get(i);
                Notification nextItem = mValues.get(i + 1);

                // Equal dates are never swapped, so ties keep their existing order.
                if (nextItem.mCreateDate > findLaterItem.mCreateDate) {
                    // These four calls swap i and i+1: with [a, b, c] and i = 0 the list goes to
                    // [b, c], [b, b, c], [b, c], then [b, a, c].
                    mValues.remove(i);
                    mValues.add(i, nextItem);
                    mValues.remove(i + 1);
                    mValues.add(i + 1, findLaterItem);
                    orderChanged = true;
                }
            }
        }

        return orderChanged;
    }

    public interface NotificationAdapterListener {
        /**
         * Receives the Notification behind the clicked row, not its position.
         */
        public void onNotificationClick(Notification n);
    }

    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                int itemPosition = mParentRecyclerView.getChildAdapterPosition(v);
                // getChildAdapterPosition gives NO_POSITION when the row's position is not known,
                // for example while it is being removed, so that click is ignored.
                if (itemPosition == RecyclerView.NO_POSITION) return;
                mListener.onNotificationClick(mValues.get(itemPosition));
            }
        }
    };

    /**
     * Looks up the four child views once per inflated row, so that binding does not search the
     * view tree again.
     */
    private class NotificationHolder extends RecyclerView.ViewHolder {
        TextView mTextViewNotificationMessage;
        TextView mTextViewNotificationType;
        TextView mTextViewNotificationDate;
        ImageView mImageViewIcon;

        NotificationHolder(View itemView) {
            super(itemView);

            mTextViewNotificationMessage = (TextView) itemView.findViewById(R.id.textViewNotificationMessage);
            mTextViewNotificationType = (TextView) itemView.findViewById(R.id.textViewNotificationType);
            mTextViewNotificationDate = (TextView) itemView.findViewById(R.id.textViewCreateDate);
            mImageViewIcon = (ImageView) itemView.findViewById(R.id.imageViewIcon);
        }
    }
}
