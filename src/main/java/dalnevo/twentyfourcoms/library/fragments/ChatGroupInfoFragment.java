/*
 * Shows a chat group's picture, name and members, and lets the user leave the group or, as owner,
 * add or remove members and change the picture. A ChatGroup, a ChatWebSocket and a
 * ChatGroupInfoListener are handed in through newInstance, and onCreate works out from the session
 * whether the current user owns the group. Membership and group-removal events arrive through a
 * socket listener that is registered only between onResume and onPause; they trigger a reload of
 * members from ChatDataSource or a callback to the host. A new picture comes from the album or the
 * camera through onActivityResult and is sent over the socket as Base64 JPEG in a background task.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.Base64;
import dalnevo.twentyfourcoms.library.CameraHelper;
import dalnevo.twentyfourcoms.library.IconLoader;
import dalnevo.twentyfourcoms.library.ImageHelper;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.RoundImage;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.chat.ChatDataSource;
import dalnevo.twentyfourcoms.library.chat.ChatGroup;
import dalnevo.twentyfourcoms.library.chat.ChatMessage;
import dalnevo.twentyfourcoms.library.chat.ChatWebSocket;
import dalnevo.twentyfourcoms.library.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class ChatGroupInfoFragment extends Fragment {

    /**
     * Request code for the album picker; onActivityResult uses it to tell this result apart from
     * TAKE_PHOTO (101).
     */
    public static final int SELECT_ALBUM = 21;

    private Button mButtonLeaveGroup;
    private Button mButtonAddUser;
    private LinearLayout mLayoutUsers;
    private ImageView mImageViewGroupPicture;
    private TextView mTextViewGroupName;

    private ChatGroup mChatGroup;
    private ChatDataSource mDataSource;
    private int mUserID;
    private boolean mIsOwner;
    private Bitmap mProfilePhoto;
    private ProgressDialog mProgressDialog;
    private ChatWebSocket mChatWebSocket;
    private Toolbar mToolBar;
    private LayoutInflater mInflater;
    private ChatGroupInfoListener mListener;

    /**
     * Static, so every instance of this class shares it; it holds the file the camera app writes
     * to, from dispatchTakePictureIntent until onActivityResult reads it back.
     */
    private static String mPhotoPath;
    private static final int TAKE_PHOTO = 101;

    /**
     * The fields are set directly rather than through an arguments Bundle, and onCreate
     * dereferences mChatGroup, so the fragment must be created through this factory.
     */
    public static ChatGroupInfoFragment newInstance(ChatWebSocket chatWebSocket, ChatGroup chatgroup, ChatGroupInfoListener listener) {
        ChatGroupInfoFragment fragment = new ChatGroupInfoFragment();
        fragment.mChatGroup = chatgroup;
        fragment.mListener = listener;
        fragment.mChatWebSocket = chatWebSocket;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataSource = ChatDataSource.getInstance(getActivity());
        mUserID = SessionManager.getUserID(getActivity());
        // Ownership decides several things later: the leave button's label, whether the picture
        // can be tapped, whether Add User shows, and whether each member row can be removed.
        mIsOwner = mUserID == mChatGroup.mOwnerUserID;
        mInflater = LayoutInflater.from(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chatgroupinfo, container, false);
        mImageViewGroupPicture = (ImageView) v.findViewById(R.id.imageViewGroupPicture);
        mLayoutUsers = (LinearLayout) v.findViewById(R.id.layoutChatGroupUsers);
        mButtonLeaveGroup = (Button) v.findViewById(R.id.buttonLeaveGroup);
        mButtonAddUser = (Button) v.findViewById(R.id.buttonAddUser);
        mTextViewGroupName = (TextView) v.findViewById(R.id.textViewGroupName);
        mToolBar = (Toolbar) v.findViewById(R.id.toolbar);

        // Add User is offered only to the owner of a non-private group; in every other case the
        // button is removed from the layout.
        if (!addUserAllowed()) {
            mButtonAddUser.setVisibility(View.GONE);
        } else {
            mButtonAddUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onAddUser(mChatGroup);
                    }
                }
            });
        }

        mButtonLeaveGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveChatgroup();
            }
        });

        // For the owner, the same button and the same leaveChatgroup call are shown under the
        // remove-group label.
        if (mIsOwner) {
            mButtonLeaveGroup.setText(getString(R.string.button_removegroup));
        }

        if (mIsOwner) {
            mImageViewGroupPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayAttachmentPicker();
                }
            });
        }

        displayUsers();

        // Groups without an icon get the bundled groups drawable straight away; otherwise
        // IconLoader fills the view on the thread pool.
        if (mChatGroup.mHasIcon) {
            new IconLoader(mChatGroup, mImageViewGroupPicture, true, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{});
        } else {
            mImageViewGroupPicture.setImageResource(R.drawable.icon_groups);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is set up only once the view exists, because initToolBar reads mToolBar and
        // mTextViewGroupName, which onCreateView assigns.
        initToolBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener while paused means socket events that arrive in the background are
        // not handled here; onResume adds it again.
        if (mChatWebSocket != null) {
            mChatWebSocket.removeChatWebSocketListener(mChatSocketListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mChatWebSocket != null) {
            mChatWebSocket.addChatWebSocketListener(mChatSocketListener);
        }
    }

    /**
     * Only group removal and member add/remove events are acted on, and each is filtered by this
     * group's ID; every other callback is left empty.
     */
    private ChatWebSocket.ChatWebSocketListener mChatSocketListener = new ChatWebSocket.ChatWebSocketListener() {
        @Override
        public void onChatGroupRemoved(int chatGroupID) {
            if (mChatGroup.mChatGroupID == chatGroupID) {
                if (mListener != null) {
                    // The screen does not close itself; the host decides what to do once the group
                    // is gone, whether the owner removed it or the user left.
                    mListener.onLeftGroup(mChatGroup);
                }
            }
        }

        @Override
        public void onChatGroupAdded(ChatGroup chatgroup) {

        }

        @Override
        public void onChatGroupUserAdded(int groupID, int userID) {
            if (mChatGroup.mChatGroupID == groupID) {
                reloadChatUsers();
            }
        }

        @Override
        public void onChatGroupUserRemoved(int groupID, int userID) {
            if (mChatGroup.mChatGroupID == groupID) {
                reloadChatUsers();
            }
        }

        @Override
        public void onChatMessageRemoved(int groupID, int messageID) {

        }

        @Override
        public void onTypingStop(int groupID, int userID) {

        }

        @Override
        public void onTypingStart(int groupID, int userID) {

        }

        @Override
        public void onChatMessageReceived(int fromUserID, ChatMessage chatMessage) {

        }

        @Override
        public void onChatMessagesReceived(List<ChatMessage> chatMessages) {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onAlarmStop() {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onChatSocketReady() {

        }
    };

    /**
     * Posts to the UI thread, so it can be called from any thread. It re-reads the member list
     * from the local data source, not from the event, then rebuilds the rows. If the fragment is
     * detached, getActivity() returns null; the resulting exception is caught and only logged.
     */
    private void reloadChatUsers() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChatGroup.mUsers = mDataSource.getUsersOfChatGroup(mChatGroup.mChatGroupID);
                    displayUsers();
                }
            });
        } catch (Exception ex) {
            Log.e(ChatGroupInfoFragment.class.getSimpleName(), ex.toString());
        }
    }

    private boolean addUserAllowed() {
        return mIsOwner && !mChatGroup.mPrivate;
    }

    /**
     * The host must be an AppCompatActivity. If the cast fails, the exception is logged and
     * neither the toolbar nor the group name is set.
     */
    private void initToolBar() {
        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            activity.setSupportActionBar(mToolBar);
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                //  enable back button on header bar
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.invalidateOptionsMenu();
            }

            mToolBar.setOnMenuItemClickListener(
                    new Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // User has pressed home button.
                            if (item.getItemId() == android.R.id.home) {
                                getActivity().onBackPressed();
                            }
                            return true;
                        }
                    }
            );

            // If every member has the current user's ID, the loop finds no one and the name view
            // keeps its layout default.
            if (mChatGroup.mPrivate) {
                // a private chat is named after the other participant
                for (User u : mChatGroup.mUsers) {
                    if (u.mUserID != SessionManager.getUserID(getActivity())) {
                        mTextViewGroupName.setText(u.mUsername);
                        break;
                    }
                }
            } else {
                mTextViewGroupName.setText(mChatGroup.mDescription);
            }
        } catch (Exception ex) {
            Log.e(ChatGroupInfoFragment.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Clears the container before adding rows, so repeated calls from reloadChatUsers do not stack
     * duplicate rows. The current user is left out, so a two-person group shows a single row.
     */
    private void displayUsers() {
        try {
            mLayoutUsers.removeAllViews();
            for (User u : mChatGroup.mUsers) {
                if (u.mUserID != mUserID) {
                    mLayoutUsers.addView(UserToView(u));
                }
            }
        } catch (Exception ex) {
            Log.e(ChatGroupInfoFragment.class.getSimpleName(), ex.toString());
        }
    }

    private void displayAttachmentPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_attachmedia_title);
        builder.setSingleChoiceItems(R.array.array_attachmentpicker, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Index 0 of the attachment picker array opens the album; any other choice goes to
                // the camera.
                if (i == 0) {
                    openDeviceAlbum();
                } else {
                    dispatchTakePictureIntent();
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openDeviceAlbum() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_ALBUM);
    }

    private void dispatchTakePictureIntent() {
        boolean permissionsGranted = true;
        // Below API 23, permissions are granted at install time, so the check is skipped and the
        // flag stays true.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
            }
        }
        if (permissionsGranted) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File imageFile = CameraHelper.getImageFile();
            // The path is saved before the camera starts because the camera result carries no
            // image data here; onActivityResult reloads the image from this file.
            mPhotoPath = imageFile.getPath();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            startActivityForResult(takePictureIntent, TAKE_PHOTO);
        } else {
            // The request is made on the activity, so the grant result goes to the activity's
            // callback. No photo is taken in this call, and the user has to pick the camera again
            // after granting.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.CAMERA}, 104);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than RESULT_OK, such as a cancel, does nothing for either request;
        // unknown request codes fall through the switch.
        switch (requestCode) {
            case SELECT_ALBUM:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = data.getData();
                    // Asks the content resolver for the DATA column to turn the picked content URI
                    // into a file path that ImageHelper can read.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().
                            query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    // If the query returns no rows, moveToFirst leaves the cursor after the last
                    // row, so nothing is shown or sent and the cursor is just closed.
                    if (!cursor.isAfterLast()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.getString(columnIndex);
                        mProfilePhoto = ImageHelper.getImageFromPath(filePath);
                        if (mProfilePhoto != null) {
                            // The preview updates locally before the upload, so it shows the new
                            // picture even if sending later fails.
                            mImageViewGroupPicture.setImageDrawable(new RoundImage(mProfilePhoto));
                            new setProfilePicture().execute(bitmapAsBase64(mProfilePhoto));
                        } else {
                            ToastWrapper.displayMessage(getActivity(), R.string.message_loadphoto_fail, Toast.LENGTH_LONG);
                        }
                    }
                    cursor.close();
                }
                break;
            case TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    String filePath = mPhotoPath;
                    mProfilePhoto = ImageHelper.getImageFromPath(filePath);
                    if (mProfilePhoto != null) {
                        mImageViewGroupPicture.setImageDrawable(new RoundImage(mProfilePhoto));
                        new setProfilePicture().execute(bitmapAsBase64(mProfilePhoto));
                    } else {
                        ToastWrapper.displayMessage(getActivity(), R.string.message_loadphoto_fail, Toast.LENGTH_LONG);
                    }
                }
                break;
        }
    }

    /**
     * Compresses to JPEG at quality 40 to keep the Base64 text sent over the socket small. On any
     * exception it logs and returns an empty string, and that empty string is still passed on to
     * the upload.
     */
    public String bitmapAsBase64(Bitmap bmp) {
        String result = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 40, baos);
            byte[] ba = baos.toByteArray();
            result = Base64.encode(ba);
        } catch (Exception ex) {
            Log.e(ChatGroupInfoFragment.class.getSimpleName(), ex.toString());
        }
        return result;
    }

    /**
     * Returns "" for success and "error" for failure; onPostExecute chooses its toast by comparing
     * with "". It is started with execute(), so it runs on AsyncTask's default serial executor.
     */
    private class setProfilePicture extends AsyncTask<String, String, String> {
        private final long timeout = 5000;
        private long mSleepCounter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            initProgressDialogSavingPicture();
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... base64) {
            try {
                // wait up to the timeout for the socket to connect
                mSleepCounter = 0;
                // Polls every 100 ms for up to 5000 ms, at most 50 sleeps. After the timeout the
                // picture is sent whether or not the socket connected, and only an exception marks
                // failure.
                while (!mChatWebSocket.isConnected() && mSleepCounter < timeout) {
                    Thread.sleep(100);
                    mSleepCounter += 100;
                }
                mChatWebSocket.setChatGroupPicture(mChatGroup.mChatGroupID, base64[0]);
                return "";
            } catch (Exception ex) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                dismissProgressDialog();
                if (result.equals("")) {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_profile_updatesuccessful, Toast.LENGTH_SHORT);
                } else {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_profile_updatefail, Toast.LENGTH_LONG);
                }
            } catch (Exception ex) {
                ToastWrapper.displayMessage(getActivity(), R.string.message_profile_updatefail, Toast.LENGTH_LONG);
                Log.e(ChatGroupInfoFragment.class.getSimpleName(), ex.toString());
            }
        }
    }

    /**
     * Each call builds a new dialog and replaces the field, so dismissProgressDialog only closes
     * the most recent one.
     */
    private void initProgressDialogSavingPicture() {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.progress_chatgrouppicture_title);
        mProgressDialog.setMessage(getString(R.string.progress_body));
    }

    /**
     * A dismiss failure, for example after the activity has gone, is logged rather than allowed to
     * cancel the result toast that follows.
     */
    private void dismissProgressDialog() {
        try {
            mProgressDialog.dismiss();
        } catch (Exception ex) {
            Log.e(ChatGroupInfoFragment.class.getSimpleName(), ex.toString());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is handled here and also by the toolbar's click listener in initToolBar;
        // after going back, this still returns the superclass result.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The row is inflated with no parent, and displayUsers attaches it. value must stay
     * effectively final because the remove listener captures it.
     */
    private View UserToView(User value) {
        View v = mInflater.inflate(R.layout.row_chatgroupuser, null);
        TextView textViewUsername = (TextView) v.findViewById(R.id.textViewUsername);
        TextView textViewEmail = (TextView) v.findViewById(R.id.textViewEmail);
        ImageView imageViewProfilePicture = (ImageView) v.findViewById(R.id.imageViewProfilePicture);
        View viewRemoveUser = v.findViewById(R.id.viewRemoveUser);

        textViewUsername.setText(value.mUsername);
        textViewEmail.setText(value.mEmail);

        new IconLoader(value, imageViewProfilePicture, true, value.mFacebookID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{});

        // Only the owner gets a working remove control; for everyone else it is hidden.
        if (mIsOwner) {
            viewRemoveUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeUserFromChatgroup(value.mUserID);
                }
            });
        } else {
            viewRemoveUser.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Only sends the request; the row disappears later, when the socket reports
     * onChatGroupUserRemoved and reloadChatUsers redraws. A toast appears only if the send throws.
     */
    private void removeUserFromChatgroup(int userID) {
        try {
            mChatWebSocket.removeUserFromChatGroup(mChatGroup.mChatGroupID, userID);
        } catch (Exception ex) {
            ToastWrapper.displayMessage(getActivity(), R.string.message_removeuserfromchatgroup_failed, Toast.LENGTH_SHORT);
        }
    }

    private void leaveChatgroup() {
        // The leave request is HTTP, so it runs in the background. The screen stays open until
        // the socket reports onChatGroupRemoved for this group, which calls onLeftGroup.
        new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    mChatWebSocket.leaveChatGroup(mChatGroup.mChatGroupID);
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    // Success shows nothing here; feedback comes through the socket listener.
                    ToastWrapper.displayMessage(getActivity(), R.string.message_removechatgroup_failed, Toast.LENGTH_SHORT);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The host implements this: onAddUser is called from the Add User button, and onLeftGroup is
     * called when the socket reports that this group was removed.
     */
    public interface ChatGroupInfoListener {
        void onAddUser(ChatGroup chatgroup);

        void onLeftGroup(ChatGroup chatgroup);
    }
}
