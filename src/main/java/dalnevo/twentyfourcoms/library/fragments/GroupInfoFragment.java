/*
 * Shows one group's name, code, description, supplementary details and per-group settings, and
 * sends the user's changes to the server. The group and a callback listener are handed in through
 * newInstance; displayGroup fills the views from the group once the layout exists. Checkbox
 * toggles first write the new value into the shared Group object, then start a background task
 * that posts it, and on success store it locally and hide settings if needed. The menu starts
 * leaving or sharing the group, each a background post whose JSON reply decides between a success
 * path and a failure toast.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.BroadCastHelper;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.SupplementaryDetail;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Every server call runs on an AsyncTask inner class that reads the fragment's fields and calls
 * its methods from onPostExecute on the main thread.
 */
public class GroupInfoFragment extends Fragment
{
    /**
     * Only newInstance sets this, and nothing stores it in the saved state, so a fragment
     * recreated without newInstance has a null group and displayGroup shows nothing. Checkbox
     * listeners change its fields in place, so the caller's Group object sees the edits.
     */
    private Group mGroup;
    private LayoutInflater mInflater;
    private TwentyFourDataSource mDataSource;
    /**
     * May be null; every call on it is guarded, so a missing listener only skips the callbacks.
     */
    private GroupFragmentListener mListener;

    private TextView mTextViewGroupName;
    private TextView mTextViewGroupCode;
    private TextView mTextViewDescription;
    private LinearLayout mLayoutSupplementaryDetails;
    private CheckBox mCheckBoxReceiveEmail;
    private CheckBox mCheckBoxReceiveLocation;
    private CheckBox mCheckBoxUploadLocation;
    private CheckBox mCheckBoxReceiveNotification;
    private View mCardViewSupplementaryDetails;
    private View mLayoutSettings;
    private ProgressDialog mProgressDialog;

    /**
     * Sets fields directly instead of passing arguments, so both values exist only on this
     * instance.
     */
    public static GroupInfoFragment newInstance(Group group, GroupFragmentListener listener)
    {
        GroupInfoFragment fragment = new GroupInfoFragment();
        fragment.mGroup = group;
        fragment.mListener = listener;
        return(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        // Kept for the settings tasks, which write confirmed values to local storage after the
        // server accepts them.
        mDataSource = TwentyFourDataSource.getInstance(getActivity());
        mInflater = LayoutInflater.from(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_groupinfo, container, false);

        mTextViewGroupName = (TextView) v.findViewById(R.id.textViewGroupName);
        mTextViewGroupCode = (TextView) v.findViewById(R.id.textViewGroupCode);
        mTextViewDescription = (TextView) v.findViewById(R.id.textViewDescription);
        mCardViewSupplementaryDetails = v.findViewById(R.id.cardViewSupplementaryDetail);
        mLayoutSettings = v.findViewById(R.id.layoutSettings);
        mLayoutSupplementaryDetails = (LinearLayout) v.findViewById(R.id.layoutSupplementaryDetails);
        mCheckBoxReceiveEmail = (CheckBox) v.findViewById(R.id.checkBoxReceiveEmail);
        mCheckBoxReceiveNotification = (CheckBox) v.findViewById(R.id.checkBoxReceiveNotification);
        mCheckBoxUploadLocation = (CheckBox) v.findViewById(R.id.checkBoxShareLocation);
        mCheckBoxReceiveLocation = (CheckBox) v.findViewById(R.id.checkBoxReceiveLocation);

        return (v);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Runs here rather than in onCreateView so that all view fields have already been looked
        // up.
        displayGroup();
    }

    @Override
    public void onDestroy()
    {
        // Closes any open progress dialog so it does not outlive the fragment.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_group, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.menu_leavegroup)
        {
            // The leave request is built on the main thread and handed to the task as its only
            // parameter, params[0].
            if(mGroup != null) new leaveSite().execute(MessageBuilder.createLeaveSite(SessionManager.getAuthKey(getActivity()), mGroup.mGroupID));
        }
        else if(item.getItemId() == R.id.menu_share)
        {
            displayShareGroupDialog();
        }
        else if (item.getItemId() == android.R.id.home)
        {
            getActivity().onBackPressed();
        }
        // Each branch falls through to the superclass result rather than returning true.
        return(super.onOptionsItemSelected(item));
    }

    /**
     * Does nothing when the group is null. Each call adds rows for the supplementary details
     * again, so it relies on running once per created view.
     */
    private void displayGroup()
    {
        if(mGroup != null)
        {
            mTextViewGroupName.setText(mGroup.mName);
            mTextViewGroupCode.setText(mGroup.mGroupCode);
            // A group awaiting authentication shows a red notice instead of its description, and
            // its checkboxes get no values or listeners; updateSettingsIcons then hides the
            // settings block.
            if(mGroup.mAwaitingAuthentication)
            {
                mTextViewDescription.setText(getString(R.string.label_awaitingauthentication));
                mTextViewDescription.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                mCardViewSupplementaryDetails.setVisibility(View.GONE);
            }
            else
            {
                mTextViewDescription.setText(mGroup.mDescription);
                // The details card is shown only for a non-null, non-empty list; otherwise it is
                // hidden.
                if(mGroup.mSupplementaryDetails != null && mGroup.mSupplementaryDetails.size() > 0)
                {
                    mCardViewSupplementaryDetails.setVisibility(View.VISIBLE);
                    for (final SupplementaryDetail supplementaryDetail : mGroup.mSupplementaryDetails)
                    {
                        View v = createSupplementaryDetailView(supplementaryDetail);
                        // createSupplementaryDetailView returns null only for a null entry, so
                        // null entries in the list are skipped.
                        if (v != null) mLayoutSupplementaryDetails.addView(v);
                    }
                }
                else
                {
                    mCardViewSupplementaryDetails.setVisibility(View.GONE);
                }
                mCheckBoxReceiveEmail.setChecked(mGroup.mReceiveEmail);
                // The listener is attached after setChecked so that setting the initial state does
                // not count as a user change and start a network request.
                mCheckBoxReceiveEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        mGroup.mReceiveEmail = isChecked;
                        sendGroupSettings();
                    }
                });

                // mUploadLocation and mReceiveLocation decide whether the option is offered at
                // all; mLocationUploadEnabled and mLocationReceiveEnabled hold the user's current
                // choice.
                if(!mGroup.mUploadLocation) mCheckBoxUploadLocation.setVisibility(View.GONE);
                else
                {
                    mCheckBoxUploadLocation.setChecked(mGroup.mLocationUploadEnabled);
                    mCheckBoxUploadLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            mGroup.mLocationUploadEnabled = isChecked;
                            sendFollowMeSettings();
                        }
                    });
                }

                if(!mGroup.mReceiveLocation) mCheckBoxReceiveLocation.setVisibility(View.GONE);
                else
                {
                    mCheckBoxReceiveLocation.setChecked(mGroup.mLocationReceiveEnabled);
                    mCheckBoxReceiveLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            mGroup.mLocationReceiveEnabled = isChecked;
                            sendFollowMeSettings();
                        }
                    });
                }

                mCheckBoxReceiveNotification.setChecked(mGroup.mReceiveNotification);
                mCheckBoxReceiveNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        mGroup.mReceiveNotification = isChecked;
                        sendGroupSettings();
                    }
                });
            }

            // Called in both branches; only the awaiting-authentication case changes anything.
            updateSettingsIcons();
        }
    }

    /**
     * Inflates one tappable row per detail; a tap hands the detail to the listener, which decides
     * what to open.
     */
    private View createSupplementaryDetailView(final SupplementaryDetail supplementaryDetail)
    {
        View v = null;
        if(supplementaryDetail != null)
        {
            // Inflated with a null parent, so the row gets no parent layout params until addView
            // attaches it.
            v = mInflater.inflate(R.layout.row_supplementraydetails, null);
            final TextView textViewDescription = (TextView) v.findViewById(R.id.textViewDescription);
            TextView textViewRequired = (TextView) v.findViewById(R.id.textViewRequired);
            textViewDescription.setText(supplementaryDetail.mDescription);
            ((TextView) v.findViewById(R.id.textViewQuestionsAnswered)).setText(supplementaryDetail.getQuestionAnsweredText());

            // The required label shows only for a required detail that is not yet answered;
            // otherwise the layout's default visibility stays in place.
            if (supplementaryDetail.mRequired && !supplementaryDetail.isAnswered()) textViewRequired.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(mListener != null) mListener.onSupplementaryDetailClick(supplementaryDetail);
                }
            });
        }

        return (v);
    }

    /**
     * Builds the dialog that leaveSite shows; the other tasks reuse whatever dialog this created.
     */
    private void initProgressDialogAddSite()
    {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.progress_leavegroup_title);
        mProgressDialog.setMessage(getString(R.string.progress_body));
    }

    /**
     * Sends email and notification flags together, both read from the group, so one toggle also
     * resends the other's current value.
     */
    private void sendGroupSettings()
    {
        if(mDataSource != null && mGroup != null)
        {
            // The empty string parameter is ignored; the task takes its values from its
            // constructor.
            new SendGroupSettings(SessionManager.getAuthKey(getActivity()), mDataSource, mGroup.mGroupID, mGroup.mReceiveEmail, mGroup.mReceiveNotification).execute("");
        }
    }

    private void sendFollowMeSettings()
    {
        if(mDataSource != null && mGroup != null)
        {
            // Like sendGroupSettings, but sends both location flags as one pair.
            new SendGroupFollowMeSettings(SessionManager.getAuthKey(getActivity()), mDataSource, mGroup.mGroupID, mGroup.mLocationUploadEnabled, mGroup.mLocationReceiveEnabled).execute("");
        }
    }

    private void displayShareGroupDialog()
    {
        if(mGroup != null)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_sharegroup_title);
            // The group name fills the first format placeholder of the dialog body string.
            builder.setMessage(String.format(getString(R.string.dialog_sharegroup_body), mGroup.mName));
            final EditText editTextEmail = new EditText(getActivity());
            editTextEmail.setHint(R.string.hint_email);
            builder.setView(editTextEmail);
            builder.setPositiveButton(R.string.menu_share, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    String email = editTextEmail.getText().toString();
                    if(email.isEmpty())
                    {
                        ToastWrapper.displayMessage(getActivity(), R.string.message_share_noemail, Toast.LENGTH_LONG);
                    }
                    else
                    {
                        shareGroup(email);
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            // Shows the dialog through runOnUiThread, which runs it right away when already on the
            // main thread.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    builder.create().show();
                }
            });
        }
    }

    private void shareGroup(String email)
    {
        // The language is the default locale's language name as shown to the user, for example
        // "English" for an English locale, not a language code.
        new SendShareGroup(SessionManager.getAuthKey(getActivity()), getString(R.string.appidentifier), email, Locale.getDefault().getDisplayLanguage(), mGroup.mGroupID).execute("");
    }

    /**
     * Any exception from show is caught and printed, so a missing or unattached dialog does not
     * end the caller's flow.
     */
    private void displayProgressDialog()
    {
        try
        {
            mProgressDialog.show();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void dismissProgressDialog()
    {
        try
        {
            mProgressDialog.dismiss();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the leave request built in onOptionsItemSelected and, on success, broadcasts the
     * removal and tells the listener.
     */
    private class leaveSite extends AsyncTask<JSONObject, String, JSONObject>
    {
        protected void onPreExecute()
        {
            super.onPreExecute();
            initProgressDialogAddSite();
            displayProgressDialog();
        }

        protected JSONObject doInBackground(JSONObject... params)
        {
            JSONObject object = null;
            try
            {
                // Any exception during the post leaves the result null.
                object = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), params[0]).getResponseJSON();
            }
            catch (Exception ignored) {}
            // A null result makes getBoolean in onPostExecute throw, which lands in the catch and
            // shows the leave-failure toast.
            return (object);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            dismissProgressDialog();
            try
            {
                // Every reply is expected to carry a boolean "success"; a missing key throws and
                // is treated as failure.
                if(result.getBoolean("success"))
                {
                    BroadCastHelper.sendLocalBroadCast(getActivity(), new Intent("dalnevo.24coms.groupremoved"));
                    ToastWrapper.displayMessage(getActivity(), R.string.message_leavegroup_success, Toast.LENGTH_SHORT);
                    if(mListener != null) mListener.onLeftGroup(mGroup);
                }
                else
                {
                    // A 404 from the server is treated as the group having been left
                    if(result.getInt("error") == 404)
                    {
                        BroadCastHelper.sendLocalBroadCast(getActivity(), new Intent("dalnevo.24coms.groupremoved"));
                        if(mListener != null) mListener.onLeftGroup(mGroup);
                    }
                    else
                    {
                        ToastWrapper.displayMessage(getActivity(), R.string.message_leavegroup_fail, Toast.LENGTH_LONG);
                    }
                }
            }
            catch (Exception ex)
            {
                ToastWrapper.displayMessage(getActivity(), R.string.message_leavegroup_fail, Toast.LENGTH_LONG);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Posts the email and notification flags, and on success saves them locally; it does not
     * notify the listener.
     */
    private class SendGroupSettings extends AsyncTask<String, String, JSONObject>
    {
        private String mSessionKey;
        private TwentyFourDataSource mDatasource;
        private int mGroupID;
        private boolean mEmailEnabled;
        private boolean mNotificationEnabled;

        /**
         * Takes the values when the task is created, so later toggles made before it runs do not
         * change what it sends.
         */
        SendGroupSettings(String sessionKey, TwentyFourDataSource dataSource, int groupID, boolean emailEnabled, boolean pushNotificationEnabled)
        {
            mSessionKey = sessionKey;
            mDatasource = dataSource;
            mGroupID = groupID;
            mEmailEnabled = emailEnabled;
            mNotificationEnabled = pushNotificationEnabled;
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected JSONObject doInBackground(String... params)
        {
            JSONObject object = null;
            try
            {
                // MessageBuilder takes notification before email, the reverse of this
                // constructor's order.
                object = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createSetGroupSetting(mSessionKey, mGroupID, mNotificationEnabled, mEmailEnabled)).getResponseJSON();
            }
            catch (Exception ignored) {}
            return (object);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            dismissProgressDialog();
            try
            {
                if(result.getBoolean("success"))
                {
                    // Local storage is updated only after the server confirms, so a failed post
                    // leaves local data unchanged while the Group object already holds the new
                    // value.
                    mDatasource.updateGroupSettings(mGroupID, mNotificationEnabled, mEmailEnabled);
                    ToastWrapper.displayMessage(getActivity(), R.string.message_savegroupsettings_success, Toast.LENGTH_SHORT);
                    updateSettingsIcons();
                }
                else
                {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_savegroupsettings_fail, Toast.LENGTH_LONG);
                }
            }
            catch (Exception ex)
            {
                ToastWrapper.displayMessage(getActivity(), R.string.message_savegroupsettings_fail, Toast.LENGTH_LONG);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Posts the location upload and receive pair; on success it saves them, tells the listener and
     * stores a tracker ID taken from the reply.
     */
    private class SendGroupFollowMeSettings extends AsyncTask<String, String, JSONObject>
    {
        private String mSessionKey;
        private TwentyFourDataSource mDatasource;
        private int mGroupID;
        private boolean mUpload;
        private boolean mReceive;

        SendGroupFollowMeSettings(String sessionKey, TwentyFourDataSource datasource, int groupID, boolean upload, boolean receive)
        {
            mSessionKey = sessionKey;
            mDatasource = datasource;
            mGroupID = groupID;
            mUpload = upload;
            mReceive = receive;
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected JSONObject doInBackground(String... params)
        {
            JSONObject object = null;
            try
            {
                object = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createSetGroupFollowMeSetting(mSessionKey, mGroupID, mUpload, mReceive)).getResponseJSON();
            }
            catch (Exception ignored) {}
            return (object);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            dismissProgressDialog();
            try
            {
                if(result.getBoolean("success"))
                {
                    // Uses the same parameter order as the post: upload then receive.
                    mDatasource.updateGroupFollowMeSettings(mGroupID, mUpload, mReceive);
                    if(mListener != null) mListener.onGroupSettingChanged();
                    // The reply's "data" must be an int; if it is missing, the exception comes
                    // after the local update and listener call, so the catch shows the failure
                    // toast even though those already ran.
                    SessionManager.setTrackerID(getActivity(), result.getInt("data"));
                    ToastWrapper.displayMessage(getActivity(), R.string.message_savegroupsettings_success, Toast.LENGTH_SHORT);
                    updateSettingsIcons();
                }
                else
                {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_savegroupsettings_fail, Toast.LENGTH_LONG);
                }
            }
            catch (Exception ex)
            {
                ToastWrapper.displayMessage(getActivity(), R.string.message_savegroupsettings_fail, Toast.LENGTH_LONG);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to email a share of the group to the given address, and reports the outcome
     * with a toast.
     */
    private class SendShareGroup extends AsyncTask<String, String, JSONObject>
    {
        private String mSessionKey;
        private String mAppIdentifier;
        private String mEmail;
        private String mLanguage;
        private int mGroupID;

        SendShareGroup(String sessionKey, String appIdentifier, String email, String language, int groupID)
        {
            mSessionKey = sessionKey;
            mGroupID = groupID;
            mEmail = email;
            mLanguage = language;
            mAppIdentifier = appIdentifier;
        }

        /**
         * Shows the dialog that initProgressDialogAddSite last built.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();
            displayProgressDialog();
        }

        protected JSONObject doInBackground(String... params)
        {
            JSONObject object = null;
            try
            {
                object = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createShareGroup(mSessionKey, mAppIdentifier, mEmail, mLanguage, mGroupID)).getResponseJSON();
            }
            catch (Exception ignored) {}
            return (object);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            dismissProgressDialog();
            try
            {
                if(result.getBoolean("success"))
                {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_emailsend, Toast.LENGTH_LONG);
                }
                else
                {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_sharegroup_fail, Toast.LENGTH_LONG);
                }
            }
            catch (Exception ex)
            {
                ToastWrapper.displayMessage(getActivity(), R.string.message_sharegroup_fail, Toast.LENGTH_LONG);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only ever hides the settings layout and never shows it again; callers must make sure mGroup
     * is not null.
     */
    private void updateSettingsIcons()
    {
        if(mGroup.mAwaitingAuthentication) mLayoutSettings.setVisibility(View.GONE);
    }

    /**
     * Implemented by the host to open a detail, react to leaving the group, and react to changed
     * location settings.
     */
    public interface GroupFragmentListener
    {
        void onSupplementaryDetailClick(SupplementaryDetail supplementaryDetail);
        void onLeftGroup(Group group);
        void onGroupSettingChanged();
    }
}
