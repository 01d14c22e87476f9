/*
 * Shows a chat group's members, name and picture, and lets the group's owner remove members, add
 * users to non-private groups, delete the group and set a new group picture from the album or the
 * camera. The group comes from the static field set through setChatGroup, which must be called
 * before the activity starts, or onCreate finishes it at once. A listener on MainActivity's shared
 * chat socket reloads the member list when users join or leave, closes the screen when the group
 * is removed, and raises notifications for incoming messages from other users. A new picture goes
 * from onActivityResult through a Base64 JPEG string to the setProfilePicture task, which sends it
 * over the socket behind a progress dialog.
 */
package dalnevo.twentyfourcoms.library;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.chat.ChatDataSource;
import dalnevo.twentyfourcoms.library.chat.ChatGroup;
import dalnevo.twentyfourcoms.library.chat.ChatMessage;
import dalnevo.twentyfourcoms.library.chat.ChatWebSocket;
import dalnevo.twentyfourcoms.library.fragments.ChatNotificationManager;
import dalnevo.twentyfourcoms.library.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public class ChatGroupInfoActivity extends AppCompatActivity
{
    /**
     * Static so it can be handed over through setChatGroup before any instance exists; every
     * instance reads the same group.
     */
    private static ChatGroup mChatGroup;

    /**
     * Request code for the album picker; onActivityResult tells the two picture sources apart by
     * these codes.
     */
    public  final static int  SELECTALBUM = 21;
    private final static int  TAKEPHOTO = 101;

    private Button  mButtonLeaveGroup;
    private Button  mButtonAddUser;
    private ImageView mImageViewGroupPicture;
    private LinearLayout mLayoutUsers;
    private LayoutInflater mInflater;
    private TextView mTextViewGroupName;
    private Toolbar mToolBar;

    /**
     * Session user ID, read once in onCreate; used to drop the user's own row and to skip
     * notifications for the user's own messages.
     */
    private int     mUserID;

    /**
     * True when the session user owns the group; it gates adding and removing users, changing the
     * picture and the leave button's label.
     */
    private boolean mIsOwner;

    private ChatDataSource mDataSource;
    private ChatGroupInfoListener mListener;
    private ProgressDialog mProgressDialog;

    /**
     * Path of the file the camera app writes to; static, so it is not tied to this instance while
     * the camera app is in front.
     */
    private static String mPhotoPath;
    private Bitmap mProfilePhoto;
    private ChatWebSocket mChatWebSocket;

    /**
     * Reacts only to events for the shown group and to incoming messages; the other callbacks are
     * left empty.
     */
    private ChatWebSocket.ChatWebSocketListener mChatSocketListener = new ChatWebSocket.ChatWebSocketListener() {
        @Override
        public void onAlarmStop() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onChatSocketReady() {

        }

        @Override
        public void onChatGroupAdded(ChatGroup chatgroup) {

        }

        @Override
        public void onChatGroupRemoved(int chatGroupID) {
            // The shown group was deleted, so there is nothing left to show.
            if(mChatGroup.mChatGroupID == chatGroupID) {
                finish();
            }
        }

        @Override
        public void onChatGroupUserAdded(int groupID, int userID) {
            if(mChatGroup.mChatGroupID == groupID) {
                // Any user change in this group rebuilds the whole list from the local data
                // source; the single user ID passed in is not used.
                reloadChatUsers();
            }
        }

        @Override
        public void onChatGroupUserRemoved(int groupID, int userID) {
            if(mChatGroup.mChatGroupID == groupID) {
                reloadChatUsers();
            }
        }

        @Override
        public void onChatMessagesReceived(List<ChatMessage> chatMessages) {
            if(chatMessages != null && chatMessages.size() > 0 )
            {
                // Only the last message of a batch drives the notification, so a batch of five
                // messages yields one notification, for the fifth.
                ChatMessage chatMessage = chatMessages.get(chatMessages.size() - 1);

                //   Do not display a notification if the user is the one who sent the chat message
                if(chatMessage.mUserID != mUserID) {
                    // The last argument is true when the message carries at least one attachment.
                    ChatNotificationManager.notifyNewChatMessage(ChatGroupInfoActivity.this,
                            chatMessage.mGroupID,
                            chatMessage.mMessage,
                            chatMessage.mUsername,
                            chatMessage.mAttachments != null && chatMessage.mAttachments.size() > 0);
                }
            }
        }

        @Override
        public void onChatMessageReceived(int groupID, ChatMessage chatMessage) {
            //   Do not display a notification if the user is the one who send the chat message
            if(chatMessage.mUserID != mUserID) {
                ChatNotificationManager.notifyNewChatMessage(ChatGroupInfoActivity.this,
                        chatMessage.mGroupID,
                        chatMessage.mMessage,
                        chatMessage.mUsername,
                        chatMessage.mAttachments != null && chatMessage.mAttachments.size() > 0);
            }
        }

        @Override
        public void onTypingStart(int groupID, int userID) {

        }

        @Override
        public void onTypingStop(int groupID, int userID) {

        }

        @Override
        public void onChatMessageRemoved(int groupID, int messageID) {

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the null check, so even an activity that finishes at once has
        // its content view.
        setContentView(R.layout.activity_chatgroupinfo);

        // No group was handed over through setChatGroup, so the screen closes before any field
        // that needs the group is set.
        if(mChatGroup == null)
        {
            finish();
            return;
        }

        mDataSource = ChatDataSource.getInstance(this);
        // The socket is borrowed from the running MainActivity; when none is running it stays null
        // and every socket call below is skipped or ends in its catch block.
        if(MainActivity.getInstance() != null)
        {
            mChatWebSocket = MainActivity.getInstance().getChatWebSocket();
        }

        mUserID = SessionManager.getUserID(this);
        // Example: session user 7 with owner 7 gives owner rights; owner 9 gives none.
        mIsOwner = mUserID == mChatGroup.mOwnerUserID;

        mInflater = LayoutInflater.from(this);

        //  Register chatsocket listener
        if(mChatWebSocket != null) {
            mChatWebSocket.addChatWebSocketListener(mChatSocketListener);
        }

        mImageViewGroupPicture  = (ImageView) findViewById(R.id.imageViewGroupPicture);
        mLayoutUsers            = (LinearLayout) findViewById(R.id.layoutChatGroupUsers);
        mButtonLeaveGroup       = (Button) findViewById(R.id.buttonLeaveGroup);
        mButtonAddUser          = (Button) findViewById(R.id.buttonAddUser);
        mTextViewGroupName      = (TextView) findViewById(R.id.textViewGroupName);
        mToolBar                = (Toolbar) findViewById(R.id.toolbar);

        if(!addUserAllowed()) {
            mButtonAddUser.setVisibility(View.GONE);
        }
        else {
            mButtonAddUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null) {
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

        // For the owner the same button deletes the group; leaveChatgroup sends the same socket
        // call in both cases.
        if(mIsOwner) {
            mButtonLeaveGroup.setText( getString(R.string.button_removegroup) );
        }

        // Only the owner can tap the picture to pick a new one.
        if(mIsOwner) {
            mImageViewGroupPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayAttachmentPicker();
                }
            });
        }

        // initToolBar, run after this, reads mChatGroup.mUsers as well, to title private groups.
        displayUsers();

        // The icon loads on the thread pool, off the UI thread; groups without an icon get the
        // default group drawable.
        if(mChatGroup.mHasIcon)
        {
            new IconLoader(mChatGroup, mImageViewGroupPicture, true, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            mImageViewGroupPicture.setImageResource(R.drawable.icon_groups);
        }

        initToolBar();
    }

    @Override
    public void onPause()
    {
        // Detaches the socket listener while the screen is hidden, so events no longer reload rows
        // or finish a paused screen; onResume attaches it again.
        super.onPause();

        if(mChatWebSocket != null){
            mChatWebSocket.removeChatWebSocketListener(mChatSocketListener);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(mChatWebSocket != null){
            mChatWebSocket.addChatWebSocketListener(mChatSocketListener);
        }

        // Reconnects a dropped socket when the screen comes back to the front.
        if(mChatWebSocket != null) {
            if(!mChatWebSocket.isConnected()) {
                mChatWebSocket.connectClient();
            }
        }
    }

    /**
     * Synchronized on the class; must be called before the activity is started, or onCreate
     * finishes it.
     */
    public synchronized static void setChatGroup(ChatGroup chatGroup) {
        mChatGroup = chatGroup;
    }

    private void reloadChatUsers() {
        try {
            // Posted to the UI thread because it changes views; the data source read runs on that
            // thread too.
            ChatGroupInfoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChatGroup.mUsers = mDataSource.getUsersOfChatGroup(mChatGroup.mChatGroupID);
                    displayUsers();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean addUserAllowed() {
        // Private groups never accept new users, even from the owner.
        return mIsOwner && !mChatGroup.mPrivate;
    }

    private void initToolBar() {
        try {
            setSupportActionBar(mToolBar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.invalidateOptionsMenu();
            }

            // Home in the toolbar acts like Back; every menu item is reported as handled.
            mToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == android.R.id.home) {
                        onBackPressed();
                    }

                    return true;
                }
            });

            // Private groups are titled by the first member whose ID differs from the session
            // user's; if no such member exists, the text view keeps its layout text.
            if(mChatGroup.mPrivate) {
                for(User user : mChatGroup.mUsers) {
                    if(user.mUserID != SessionManager.getUserID(ChatGroupInfoActivity.this)) {
                        mTextViewGroupName.setText( user.mUsername );
                        break;
                    }
                }
            }
            else {
                mTextViewGroupName.setText(mChatGroup.mDescription);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displayUsers()
    {
        try
        {
            // Cleared first, so a reload replaces the rows instead of appending to them.
            mLayoutUsers.removeAllViews();

            for(User user : mChatGroup.mUsers) {
                //  Do not add our own user
                if(user.mUserID != mUserID){
                    mLayoutUsers.addView( UserToView(user) );
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displayAttachmentPicker()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setTitle(R.string.dialog_attachmedia_title);
        // Item 0 opens the album and any other item opens the camera; the dialog closes after
        // either choice.
        adb.setSingleChoiceItems(R.array.array_attachmentpicker, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openDeviceAlbum();
                } else {
                    dispatchTakePictureIntent();
                }

                dialog.dismiss();
            }
        });

        adb.create().show();
    }

    private void openDeviceAlbum()
    {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);

        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECTALBUM);
    }

    private void dispatchTakePictureIntent()
    {
        //   Check if android permissions has been granted
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6 on, both the storage and the camera permission are needed; if either
            // is missing, both are requested with code 104 and no photo is taken on this attempt.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=  PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 104);
                return;
            }
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = CameraHelper.getImageFile();

        // Kept so onActivityResult can decode the file the camera writes; with EXTRA_OUTPUT set,
        // the image is read from this path and not from the result intent.
        mPhotoPath = photoFile.getPath();

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

        startActivityForResult(takePictureIntent, TAKEPHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case SELECTALBUM:
                if (resultCode == RESULT_OK) {
                    // The picked content URI is turned into a file path through the MediaStore
                    // DATA column, and the bitmap is then decoded from that path.
                    Uri selectedImage = data.getData();
                    String filePathColumn[] = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                    if(cursor != null) {
                        cursor.moveToFirst();

                        // An empty cursor skips the decode with no toast; the cursor is closed
                        // either way.
                        if(!cursor.isAfterLast())
                        {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                            String filePath = cursor.getString(columnIndex);

                            mProfilePhoto = ImageHelper.getImageFromPath( filePath );

                            if(mProfilePhoto != null) {
                                // The round preview is shown at once, before the upload task runs.
                                mImageViewGroupPicture.setImageDrawable(new RoundImage( mProfilePhoto ));

                                new setProfilePicture().execute(bitmapAsBase64(mProfilePhoto));
                            }
                            else {
                                ToastWrapper.displayMessage(ChatGroupInfoActivity.this, R.string.message_loadphoto_fail, Toast.LENGTH_LONG);
                            }
                        }

                        cursor.close();
                    }
                }
                break;
            case TAKEPHOTO:
                if (resultCode == RESULT_OK) {
                    // Reads the file the camera was told to write in dispatchTakePictureIntent.
                    mProfilePhoto = ImageHelper.getImageFromPath( mPhotoPath );

                    if(mProfilePhoto != null) {
                        mImageViewGroupPicture.setImageDrawable(new RoundImage( mProfilePhoto ));

                        new setProfilePicture().execute(bitmapAsBase64(mProfilePhoto));
                    }
                    else {
                        ToastWrapper.displayMessage(ChatGroupInfoActivity.this, R.string.message_loadphoto_fail, Toast.LENGTH_LONG);
                    }
                }
                break;
        }
    }

    /**
     * Compresses to JPEG at quality 40 of 100 and encodes the bytes with the package's Base64
     * helper; any exception returns the empty string.
     */
    public String bitmapAsBase64(Bitmap bitmap)
    {
        String base64 = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
            byte[] b = baos.toByteArray();
            base64 = Base64.encode(b);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return base64;
    }

    /**
     * Builds a new dialog on each upload and replaces the field that dismissProgressDialog later
     * closes.
     */
    private void initProgressDialogSavingPicture()
    {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle( R.string.progress_chatgrouppicture_title );
        mProgressDialog.setMessage( getString(R.string.progress_body) );
    }

    /**
     * Any exception from dismiss is printed and swallowed, so onPostExecute still reaches its
     * toast.
     */
    private void dismissProgressDialog() {
        try {
            mProgressDialog.dismiss();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one member row, inflated without a parent so displayUsers can attach it; each row
     * starts its own icon load, passing the member's mFacebookID.
     */
    private View UserToView(final User value) {
        View v;

        v = mInflater.inflate(R.layout.row_chatgroupuser, null);

        TextView textViewUsername = (TextView) v.findViewById(R.id.textViewUsername);
        TextView textViewEmail = (TextView) v.findViewById(R.id.textViewEmail);
        ImageView imageViewProfilePicture = (ImageView) v.findViewById(R.id.imageViewProfilePicture);
        View viewRemoveUser = v.findViewById(R.id.viewRemoveUser);

        textViewUsername.setText(value.mUsername);
        textViewEmail.setText(value.mEmail);

        new IconLoader(value, imageViewProfilePicture, true, value.mFacebookID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Only the owner sees the remove control; the row disappears when the socket reports
        // onChatGroupUserRemoved and the list reloads.
        if(mIsOwner) {
            viewRemoveUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeUserFromChatgroup(value.mUserID);
                }
            });
        }
        else {
            viewRemoveUser.setVisibility(View.GONE);
        }

        return v;
    }

    private void removeUserFromChatgroup(int userID)
    {
        // Any exception, including one thrown when no socket was obtained in onCreate, ends in the
        // failure toast.
        try {
            mChatWebSocket.removeUserFromChatGroup(mChatGroup.mChatGroupID, userID);
        }
        catch (Exception e) {
            ToastWrapper.displayMessage(ChatGroupInfoActivity.this, R.string.message_removeuserfromchatgroup_failed, Toast.LENGTH_SHORT);
        }
    }

    private void leaveChatgroup()
    {
        // Does not close the screen itself; that is left to the socket callbacks for this group.
        try {
            mChatWebSocket.leaveChatGroup(mChatGroup.mChatGroupID);
        }
        catch (Exception e) {
            ToastWrapper.displayMessage(ChatGroupInfoActivity.this, R.string.message_removechatgroup_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Callbacks to a host for leaving a group and for adding users; the add button calls onAddUser
     * only when mListener is set.
     */
    public interface ChatGroupInfoListener
    {
        void onLeftGroup(ChatGroup chatGroup);
        void onAddUser(ChatGroup chatGroup);
    }

    /**
     * Uploads the Base64 picture: onPreExecute shows the dialog, doInBackground waits for the
     * socket and sends, and onPostExecute closes the dialog and shows the outcome.
     */
    private class setProfilePicture extends AsyncTask<String, String, String>
    {
        /**
         * Longest wait for a connection, in milliseconds.
         */
        private final long timeout = 5000;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            initProgressDialogSavingPicture();

            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            long mSleepCounter = 0;
            String result = "error";

            try {
                //   Wait for our socket to be connected before sending the picture
                while (!mChatWebSocket.isConnected() && mSleepCounter < timeout) {
                    Thread.sleep(100);
                    mSleepCounter += 100;
                }

                mChatWebSocket.setChatGroupPicture(mChatGroup.mChatGroupID, params[0]);

                // The empty string marks success; the result stays "error" when anything above
                // throws.
                result  = "";
            }
            catch (Exception e) {}

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                dismissProgressDialog();

                // Success toast only for the empty string; any other result shows the failure
                // toast.
                if(result.equals("")) {
                    ToastWrapper.displayMessage(ChatGroupInfoActivity.this, R.string.message_profile_updatesuccessful, Toast.LENGTH_SHORT);
                }
                else {
                    ToastWrapper.displayMessage(ChatGroupInfoActivity.this, R.string.message_profile_updatefail, Toast.LENGTH_LONG);
                }
            }
            catch (Exception e) {
                ToastWrapper.displayMessage(ChatGroupInfoActivity.this, R.string.message_profile_updatefail, Toast.LENGTH_LONG);
                e.printStackTrace();
            }
        }
    }
}
