/*
 * Shows one chat group's conversation, backed by a local ChatDataSource and a shared
 * ChatWebSocket. When the view is created it loads up to 40 stored messages into a fresh
 * ChatAdapter. If the store holds fewer and the group's history is not yet loaded, it also
 * requests history over the socket, and scrolling to the top pages in older stored messages. Text
 * or a single photo is built into the static mMessage, shown at once in the list, sent by a
 * background AsyncTask and then replaced by the server's copy. The socket listener is added in
 * onResume and removed in onPause; it feeds incoming messages, typing notices and group changes
 * into the screen, while a polling thread turns pauses in typing into typing-stop reports.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.BroadCastHelper;
import dalnevo.twentyfourcoms.library.CameraHelper;
import dalnevo.twentyfourcoms.library.DownloadTask;
import dalnevo.twentyfourcoms.library.FileCacher;
import dalnevo.twentyfourcoms.library.GCMHelper;
import dalnevo.twentyfourcoms.library.IconLoader;
import dalnevo.twentyfourcoms.library.ImageActivity;
import dalnevo.twentyfourcoms.library.ImageHelper;
import dalnevo.twentyfourcoms.library.ImageLoadNoImageView;
import dalnevo.twentyfourcoms.library.InputHelper;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.SettingsManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.chat.ChatAdapter;
import dalnevo.twentyfourcoms.library.chat.ChatDataSource;
import dalnevo.twentyfourcoms.library.chat.ChatGroup;
import dalnevo.twentyfourcoms.library.chat.ChatMessage;
import dalnevo.twentyfourcoms.library.chat.ChatWebSocket;
import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.ImageAttachment;
import dalnevo.twentyfourcoms.library.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Expects newInstance to be used, because the group, socket and listener are only ever set through
 * that factory before onCreate runs.
 */
public class ChatGroupFragment extends Fragment {

    /**
     * Integer constants
     */
    private static final int CHAT_MESSAGE_LIMIT = 40;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * an album pick from a camera capture.
     */
    private static final int SELECT_ALBUM = 132;
    private static final int TAKE_PHOTO = 101;

    /**
     * Static interface items
     */
    private static ChatMessage mMessage;
    /**
     * File path given to the camera as its output target, read back when TAKE_PHOTO returns; being
     * static it is shared by every instance of this fragment.
     */
    private static String mPhotoPath;
    /**
     * Pending image attachments that inputToMessage copies into each text message; SendMessage
     * clears the list after a successful send, and the list is shared across instances.
     */
    private static List<ImageAttachment> mImages = new ArrayList<>();

    /**
     * Boolean
     */
    private boolean mCompressImage;
    /**
     * Set in GetChatMessages.onPreExecute and cleared in onPostExecute, so displayMessages and the
     * load-more click start at most one history request at a time.
     */
    private boolean mIsLoadingChatMessagesFromAPI = false;
    /**
     * Guards loadAndDisplayChatMessagesFromDataBase against starting again from onScroll while a
     * page is being added.
     */
    private boolean mIsLoadingChatMessagesFromDatabase = false;
    /**
     * Filled by setIsOwner in onCreate and used only to choose between the owner and non-owner
     * public menus.
     */
    private boolean mIsOwner;
    /**
     * Becomes true once displayMessages finds any stored message, and false when a database page
     * comes back shorter than CHAT_MESSAGE_LIMIT; scroll paging runs only while it is true.
     */
    private boolean mMoreMessagesInDataBase = false;
    /**
     * Read from settings once in onCreate and passed to ImageLoadNoImageView when a picture is
     * fetched for preview.
     */
    private boolean mStoreImages;
    /**
     * True between reportStartTyping and reportStopTyping; onTextChanged reports a start only
     * while it is false, so a burst of keystrokes sends one start notice.
     */
    private boolean mTypingStart;

    /**
     * Strings
     */
    private String mLabelTyping;
    /**
     * Server base path for message attachments, handed to DownloadTask and ImageLoadNoImageView.
     */
    private String mMessageAttachmentPath;
    /**
     * Text that displayStopTyping puts back in the info line; it is empty for private and
     * organisation chats, so nothing shows there after typing stops.
     */
    private String mGroupInfoText;


    /**
     * Integer
     */
    private int mUserID;


    /**
     * Classes
     */
    private ChatAdapter mChatAdapter;
    /**
     * Shared local store, obtained as a singleton in onCreate.
     */
    private ChatDataSource mDataSource;
    private ChatGroup mChatGroup;
    /**
     * Supplied by newInstance; most sending, reading and group actions go through it, and onResume
     * returns early when it is null.
     */
    private ChatWebSocket mChatWebSocket;
    /**
     * Holds the most recent non-image attachment download started from an attachment click.
     */
    private DownloadTask mDownloadTask;
    /**
     * May be null; most call sites check before using it.
     */
    private GroupChatListener mListener;


    /**
     * Threads
     */
    private TypeListenerThread mTypeListenerThread;

    /**
     * Long
     */
    private long mLastTextChange;

    /**
     * Views
     */
    private EditText mEditTextMessage;
    private ImageView mImageViewGroup;
    private ImageView mImageViewSendIcon;
    private ListView mListViewMessages;
    /**
     * Spinner shown in place of the send icon while disableInterface is in effect.
     */
    private ProgressBar mProgressBarSending;
    private RelativeLayout mLayoutChatView;
    private TextView mTextViewGroupInfo;
    private TextView mTextViewGroupName;
    private Toolbar mToolbar;
    /**
     * General loading indicator, shown during history requests and group removal or leaving.
     */
    private View mProgressBar;


    /**
     * Listeners
     */
    ChatWebSocket.ChatWebSocketListener mChatWebSocketListener = new ChatWebSocket.ChatWebSocketListener() {
        // Connecting does nothing by itself; input is enabled only when onChatSocketReady fires.
        @Override
        public void onConnected() {

        }


        @Override
        public void onDisconnected() {
            // Sending depends on the socket, so a lost connection swaps the send icon for the
            // spinner.
            disableInterface();
        }

        @Override
        public void onTypingStart(int chatGroupID, int userID) {
            // Events for every group arrive on this one listener, so each handler first checks
            // that the group id matches the group shown here.
            if (chatGroupID == mChatGroup.mChatGroupID) {
                displayStartTyping(userID);
            }
        }

        @Override
        public void onTypingStop(int chatGroupID, int userID) {
            if (chatGroupID == mChatGroup.mChatGroupID) {
                displayStopTyping();
            }
        }

        @Override
        public void onChatGroupRemoved(int chatGroupID) {
            if (chatGroupID == mChatGroup.mChatGroupID && mListener != null) {
                mListener.onRemovedGroup();
            }
        }

        @Override
        public void onChatGroupUserAdded(int chatGroupID, int userID) {
            if (chatGroupID == mChatGroup.mChatGroupID) {
                // Re-reads the whole member list from the local store instead of adding userID to
                // it directly.
                mChatGroup.mUsers = mDataSource.getUsersOfChatGroup(chatGroupID);
            }
        }

        @Override
        public void onChatGroupUserRemoved(int chatGroupID, int userID) {
            if (chatGroupID == mChatGroup.mChatGroupID) {
                // Only the removal of the current user closes the screen; removal of other members
                // is ignored here.
                if (mUserID == userID) {
                    mListener.onRemovedGroup();
                }
            }
        }

        @Override
        public void onChatGroupAdded(ChatGroup chatGroup) {
            // Any added group hides the progress bar, whatever its id.
            hideProgressBar();
        }

        @Override
        public void onChatMessageReceived(int chatGroupID, ChatMessage chatMessage) {
            if (chatGroupID == mChatGroup.mChatGroupID) {
                // The sender's own messages are skipped because SendMessage already adds the
                // server's copy to the adapter.
                if (mUserID != chatMessage.mUserID) {
                    addChatMessageToInterface(chatMessage);
                }
            }
        }

        @Override
        public void onChatMessageRemoved(int chatGroupID, int messageID) {
            if (chatGroupID == mChatGroup.mChatGroupID) {
                // Rebuilds the whole list from the local store rather than deleting one row from
                // the adapter.
                displayMessages();
            }
        }

        @Override
        public void onChatMessagesReceived(List<ChatMessage> chatMessages) {
            hideProgressBar();
            // The list is rebuilt once per batch; if any message in it belongs to this group,
            // every unread message of the group is marked read in a single call, and the break
            // stops this from repeating for further matches.
            if (chatMessages != null && chatMessages.size() > 0) {
                displayMessages();
                for (ChatMessage chatMessage : chatMessages) {
                    if (chatMessage.mGroupID == mChatGroup.mChatGroupID) {
                        long[] messages = mDataSource.getChatGroupUnreadMessageIDs(mChatGroup.mChatGroupID, mUserID);
                        setChatMessagesToRead(messages);
                        break;
                    }
                }
            }
        }

        @Override
        public void onAlarmStop() {

        }

        @Override
        public void onChatSocketReady() {
            // Ready means messages can be sent, so the input is switched back on.
            enableInterface();
        }
    };


    /**
     * The values are stored only in fields, not in an arguments bundle, so a fragment recreated by
     * the system has a null group, and onViewCreated then goes back.
     */
    public static ChatGroupFragment newInstance(ChatWebSocket chatWebSocket, ChatGroup chatGroup, GroupChatListener groupChatListener) {
        ChatGroupFragment fragment = new ChatGroupFragment();
        fragment.mChatGroup = chatGroup;
        fragment.mChatWebSocket = chatWebSocket;
        fragment.mListener = groupChatListener;
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings, strings and the user id are read once here and are not refreshed while the
        // fragment lives.
        mDataSource = ChatDataSource.getInstance(getActivity());
        mMessageAttachmentPath = URLManager.getChatMessageAttachmentURL();
        mStoreImages = SettingsManager.getStoreFiles(getActivity());
        mCompressImage = SettingsManager.getCompressImages(getActivity());
        mLabelTyping = getString(R.string.label_typing);
        mUserID = SessionManager.getUserID(getActivity());

        // mMessage is static and keeps a draft across instances; a draft from another group is
        // swapped for an empty message so its text is not restored here. For example, a draft for
        // group 7 is dropped when group 9 opens.
        if (mChatGroup != null && mMessage != null) {
            if (mChatGroup.mChatGroupID != mMessage.mGroupID) {
                mMessage = new ChatMessage();
            }
        }

        // Menus depend on group type, notification state and ownership; see onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // Must run after mUserID is read above, because ownership compares the group owner id with
        // it.
        setIsOwner();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        mEditTextMessage = v.findViewById(R.id.editTextMessage);
        mImageViewSendIcon = v.findViewById(R.id.imageViewSendIcon);
        mListViewMessages = v.findViewById(R.id.listViewMessages);
        mProgressBarSending = v.findViewById(R.id.progressBarUploading);
        mTextViewGroupName = v.findViewById(R.id.textViewGroupName);
        mTextViewGroupInfo = v.findViewById(R.id.textViewGroupInfo);
        mImageViewGroup = v.findViewById(R.id.imageViewGroupIcon);
        mLayoutChatView = v.findViewById(R.id.layoutChatView);
        mProgressBar = v.findViewById(R.id.progressBar);
        mToolbar = v.findViewById(R.id.toolbar);

        // The watcher both reports typing activity and swaps the send and attachment icons.
        mEditTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int size) {
                // size is the number of characters just inserted, so deletions (size 0) do not
                // refresh the timestamp. Typing one letter gives size 1 and stamps the current
                // time for TypeListenerThread.
                if (size > 0) {
                    mLastTextChange = System.currentTimeMillis();
                    if (!mTypingStart) {
                        reportStartTyping();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The same icon serves two roles: with text it sends, and when empty it opens
                // attachments, which matches the length test in the click handler below.
                if (editable.length() > 0) {
                    mImageViewSendIcon.setImageResource(android.R.drawable.ic_menu_send);
                } else {
                    mImageViewSendIcon.setImageResource(R.drawable.icon_attachments);
                }
            }
        });

        mImageViewSendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty field sends a text message built from the input plus any pending
                // images; an empty field starts the attachment flow.
                if (mEditTextMessage.getText().length() > 0) {
                    if (validateInput()) {
                        inputToMessage();
                        sendMessage(mMessage);
                    }
                } else {
                    // Runtime permission checks exist only from Android M onward; older versions
                    // go straight to the picker.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheckStorage = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int permissionCheckCamera = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CAMERA);

                        // The request is made only when storage and camera are both denied; if
                        // either is granted the flow continues, and openDeviceAlbum and
                        // dispatchTakePictureIntent check their own permissions again.
                        if (permissionCheckStorage != PackageManager.PERMISSION_GRANTED && permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
                            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                            ActivityCompat.requestPermissions(getActivity(),
                                    permissions,
                                    104);
                        } else {
                            // Without any camera the choice dialog is skipped and the album opens
                            // directly.
                            if (hasCamera()) {
                                displayAttachmentPicker();
                            } else {
                                openDeviceAlbum();
                            }
                        }
                    } else {
                        if (hasCamera()) {
                            displayAttachmentPicker();
                        } else {
                            openDeviceAlbum();
                        }
                    }
                }
            }
        });



        // Only the user's own messages can be removed by tapping; a row whose item is not a
        // ChatMessage throws on the cast and is just logged.
        mListViewMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    ChatMessage chatMessage = (ChatMessage) adapterView.getItemAtPosition(position);
                    if (chatMessage.mUserID == mUserID) {
                        displayRemoveChatMessageDialog(chatMessage);
                    }
                } catch (Exception e) {
                    Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
                }
            }
        });


        // An empty listener that setScrollListener replaces once its posted runnable runs.
        mListViewMessages.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a group there is nothing to show, so the else branch leaves the screen.
        if (mChatGroup != null) {
            initToolbar();
            displayMessages();
            setScrollListener();

            // The info label appears only for public groups that are not organisation chats.
            if (!mChatGroup.mPrivate && !mChatGroup.mOrganisationChat) {
                mGroupInfoText = getString(R.string.label_groupinfo);
            } else {
                mGroupInfoText = "";
            }

            mTextViewGroupInfo.setText(mGroupInfoText);

            // Restores the static draft; onCreate has already made sure it belongs to this group
            // or is empty.
            if (mMessage != null) {
                messageToInput();
            }

            // Opening the group marks its last message read in memory, and the unread ids below
            // are then sent to the server.
            if (!mChatGroup.isLastChatMessageRead()) {
                mChatGroup.setLastChatMessageIsRead();
            }

            long[] unreadMessages = mDataSource.getChatGroupUnreadMessageIDs(mChatGroup.mChatGroupID, mUserID);
            setChatMessagesToRead(unreadMessages);
        } else {
            // Reached when the group is null, for example after the fragment is recreated without
            // newInstance.
            getActivity().onBackPressed();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops socket events from reaching a fragment that is not visible; onResume registers the
        // listener again.
        if (mChatWebSocket != null) {
            mChatWebSocket.removeChatWebSocketListener(mChatWebSocketListener);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mChatWebSocket == null) {
            return;
        }
        // The interface is disabled before registering, then the ready state is checked again
        // afterwards, so a socket that became ready in between still ends up enabled.
        if (!mChatWebSocket.isReady()) {
            disableInterface();
        }

        mChatWebSocket.addChatWebSocketListener(mChatWebSocketListener);

        if (!mChatWebSocket.isReady()) {
            disableInterface();
        } else {
            enableInterface();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Private groups get a menu chosen by notification state alone; public groups that are not
        // organisation chats pick one of four menus from notification state and ownership;
        // organisation chats get no menu.
        if (mChatGroup != null) {
            if (mChatGroup.mNotificationEnabled && mChatGroup.mPrivate) {
                inflater.inflate(R.menu.menu_chatgroup_private_notification, menu);
            } else if (!mChatGroup.mNotificationEnabled && mChatGroup.mPrivate) {
                inflater.inflate(R.menu.menu_chatgroup_private, menu);
            } else if (!mChatGroup.mOrganisationChat) {

                if (mChatGroup.mNotificationEnabled && !mChatGroup.mPrivate && mIsOwner) {
                    inflater.inflate(R.menu.menu_chatgroup_owner_public_notification, menu);
                } else if (mChatGroup.mNotificationEnabled && !mChatGroup.mPrivate && !mIsOwner) {
                    inflater.inflate(R.menu.menu_chatgroup_public_notification, menu);
                } else if (!mChatGroup.mNotificationEnabled && !mChatGroup.mPrivate && mIsOwner) {
                    inflater.inflate(R.menu.menu_chatgroup_owner_public, menu);
                } else if (!mChatGroup.mNotificationEnabled && !mChatGroup.mPrivate && !mIsOwner) {
                    inflater.inflate(R.menu.menu_chatgroup_public, menu);
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch still falls through to the superclass call, so its return value is what
        // gets returned.
        if (item.getItemId() == R.id.menu_disablenotification) {
            setGroupNotification(false);
        } else if (item.getItemId() == R.id.menu_enablenotification) {
            setGroupNotification(true);
        } else if (item.getItemId() == R.id.menu_leavegroup) {
            displayLeaveGroupDialog();
        } else if (item.getItemId() == R.id.menu_groupinfo) {
            if (mListener != null) {
                mListener.onOpenGroupInfoClick(mChatGroup);
            }
        } else if (item.getItemId() == R.id.menu_removegroup) {
            displayRemoveGroupDialog();
        } else if (item.getItemId() == R.id.menu_adduser) {
            if (mListener != null) {
                mListener.onAddUser(mChatGroup);
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The keyboard is hidden before going back so it does not stay open over the previous
            // screen.
            InputHelper.hideKeyBoardOfViewWidthFocus(getActivity());
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Returns 0 when no group is set.
     */
    public int getChatGroupID() {
        return mChatGroup == null ? 0 : mChatGroup.mChatGroupID;
    }


    /**
     * Installing the listener is posted to the list's queue so it runs after the adapter and
     * selection set by displayMessages are handled.
     */
    private void setScrollListener() {
        mListViewMessages.post(new Runnable() {
            @SuppressWarnings("all")
            @Override
            public void run() {
                mListViewMessages.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        // When the list is scrolled away from the bottom (some items hidden and
                        // the last one not visible), auto-scroll is turned off so new rows do not
                        // move the view; otherwise new rows always scroll into view. Example: 40
                        // items, first visible 10, 8 visible: 10 + 8 = 18 is not 40, so the mode
                        // is DISABLED.
                        if (visibleItemCount != 0 && visibleItemCount != totalItemCount && firstVisibleItem + visibleItemCount != totalItemCount) {
                            if (mListViewMessages.getTranscriptMode() != ListView.TRANSCRIPT_MODE_DISABLED) {
                                mListViewMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                            }
                        } else {
                            if (mListViewMessages.getTranscriptMode() != ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                                mListViewMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            }
                        }

                        // Reaching the top row loads the next older page from the local store, but
                        // only while the store may still hold more and no page is loading.
                        if (mMoreMessagesInDataBase && firstVisibleItem == 0 && !mIsLoadingChatMessagesFromDatabase) {
                            loadAndDisplayChatMessagesFromDataBase();
                        }
                    }
                });
            }
        });
    }


    private void setChatMessagesToRead(long[] messages) {
        // Uses the thread pool so marking messages read does not wait behind other AsyncTasks on
        // the default serial executor.
        new SetChatMessagesToRead(mChatGroup.mChatGroupID, messages).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Removing the scroll listener stops both the transcript-mode switching and database paging.
     */
    private void removeLoadMoreFromDataBaseListener() {
        mListViewMessages.setOnScrollListener(null);
    }


    private void initToolbar() {

        // A private chat is titled with the name of the first member who is not the current user.
        if (mChatGroup.mPrivate) {
            for (User user : mChatGroup.mUsers) {
                if (user.mUserID != SessionManager.getUserID(getActivity())) {
                    mTextViewGroupName.setText(user.mUsername);
                    break;
                }
            }
        } else {
            mTextViewGroupName.setText(mChatGroup.mDescription);
            // Organisation chats get no tap-through to group info.
            if (!mChatGroup.mOrganisationChat) {
                mTextViewGroupName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onOpenGroupInfoClick(mChatGroup);
                        }
                    }
                });

                mTextViewGroupInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onOpenGroupInfoClick(mChatGroup);
                        }
                    }
                });
            }
        }


        // Private chats show the other member's icon; public groups load an icon only when the
        // group says it has one.
        if (mChatGroup.mPrivate) {
            for (User user : mChatGroup.mUsers) {
                if (user.mUserID != mUserID) {
                    new IconLoader(user, mImageViewGroup, true, user.mFacebookID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                }
            }
        } else if (mChatGroup.mHasIcon) {
            new IconLoader(mChatGroup, mImageViewGroup, true, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The toolbar becomes the activity's action bar with an empty title, because the name is
        // shown in mTextViewGroupName instead.
        if (getActivity() != null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
            appCompatActivity.setSupportActionBar(mToolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
            }
        }
    }


    private void loadAndDisplayChatMessagesFromDataBase() {
        mIsLoadingChatMessagesFromDatabase = true;

        // The adapter's reference message id is used as the upper bound of the database query; 0
        // means there is nothing to page back from, so the method stops and clears the loading
        // flag.
        final long messageID = mChatAdapter.getLastMessageID();
        if (messageID == 0) {
            mIsLoadingChatMessagesFromDatabase = false;
            return;
        }

        int limit = CHAT_MESSAGE_LIMIT;
        List<ChatMessage> messages = mDataSource.getChatMessagesOfGroupBeforeID(mChatGroup.mChatGroupID, messageID, limit);

        // A short page means the store is exhausted. With a limit of 40 and 25 rows returned,
        // paging stops for good.
        if (messages.size() < limit) {
            mMoreMessagesInDataBase = false;
        }

        mChatAdapter.addItems(messages);
        // After older rows are inserted, the previous reference message is selected again so the
        // visible content does not jump.
        mListViewMessages.post(new Runnable() {
            @Override
            public void run() {
                mListViewMessages.setSelection(mChatAdapter.getItemPosition(messageID));
            }
        });

        // Cleared right away because the database read above runs on this thread; only the
        // selection is deferred.
        mIsLoadingChatMessagesFromDatabase = false;
    }


    private void sendMessage(ChatMessage message) {
        // Each send gets a new unique id, which is passed with the message to sendChatMessage.
        message.mSendID = GCMHelper.createUniqueID();
        new SendMessage(message).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void setIsOwner() {
        // False when there is no group; otherwise it compares the owner id with the current user
        // id.
        mIsOwner = mChatGroup != null && mChatGroup.mOwnerUserID == mUserID;
    }


    /**
     * A back or a front camera counts; any exception is logged and treated as no camera.
     */
    private boolean hasCamera() {
        boolean hasCamera = false;
        try {
            if (getActivity().getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_CAMERA) || getActivity().
                    getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                hasCamera = true;
            }
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
        return hasCamera;
    }


    /**
     * Socket callbacks may arrive off the main thread, so the update is posted; when detached,
     * getActivity is null and the resulting exception is caught and logged.
     */
    private void displayStartTyping(final int userID) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    User user = mDataSource.getUser(userID);
                    if (user != null) {
                        // mLabelTyping is a format string that takes the typing user's name;
                        // unknown user ids leave the label unchanged.
                        mTextViewGroupInfo.setText(String.format(mLabelTyping, user.mUsername));
                    }
                }
            });
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }


    private void displayStopTyping() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewGroupInfo.setText(mGroupInfoText);
                }
            });
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }


    private void displayProgressBar() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }


    private void hideProgressBar() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            });

        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }


    /**
     * Updates the socket, then the store, then the in-memory group, and finally rebuilds the menu
     * so the other toggle appears; an exception partway skips the remaining steps and is only
     * logged.
     */
    private void setGroupNotification(boolean enabled) {
        try {
            mChatWebSocket.setGroupNotification(mChatGroup.mChatGroupID, enabled);
            mDataSource.setChatGroupNotification(mChatGroup.mChatGroupID, enabled);
            mChatGroup.mNotificationEnabled = enabled;
            getActivity().invalidateOptionsMenu();
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }


    private void displayLeaveGroupDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.dialog_leavegroup_title);
        dialog.setMessage(String.format(getString(R.string.dialog_leavegroup_body), mChatGroup.mDescription));
        dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Leaving runs on the thread pool; see LeaveChatGroup for the progress and error
                // handling.
                new LeaveChatGroup(mChatGroup.mChatGroupID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        dialog.setNegativeButton(R.string.button_no, null);
        dialog.create().show();
    }


    private void displayRemoveGroupDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.dialog_removegroup_title);
        dialog.setMessage(String.format(getString(R.string.dialog_removegroup_body), mChatGroup.mDescription));
        dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only the owner menus offer removal; the request runs in RemoveChatGroup.
                new RemoveChatGroup(mChatGroup.mChatGroupID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        dialog.setNegativeButton(R.string.button_no, null);
        dialog.create().show();
    }


    private void displayRemoveChatMessageDialog(final ChatMessage chatMessage) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.dialog_removechatmessage_title);
        dialog.setMessage(R.string.dialog_removechatmessage_body);
        dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                try {
                    // This only asks the server to remove the message; the row disappears when
                    // onChatMessageRemoved rebuilds the list.
                    mChatWebSocket.removeChatMessage(chatMessage.mMessageID);
                } catch (Exception e) {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_removechatmessage_failed, Toast.LENGTH_SHORT);
                }
            }
        });
        dialog.setNegativeButton(R.string.button_no, null);
        dialog.create().show();
    }


    /**
     * Sets the flag before sending so further keystrokes do not resend the start; the watcher
     * thread is created once and started here.
     */
    private void reportStartTyping() {
        try {
            mTypingStart = true;
            mChatWebSocket.sendTypingStart(mChatGroup.mChatGroupID);
            if (mTypeListenerThread == null) {
                mTypeListenerThread = new TypeListenerThread();
            }
            mTypeListenerThread.start();
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }


    /**
     * Clears the flag first, so the next keystroke with text reports a new start.
     */
    private void reportStopTyping() {
        try {
            mTypingStart = false;
            mChatWebSocket.sendTypingStop(mChatGroup.mChatGroupID);
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }


    /**
     * Posts to the UI thread because GetChatMessages can call this; after adding, the row at index
     * size minus 1 of the batch is selected.
     */
    private void addChatMessages(final List<ChatMessage> messages) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (messages.size() > 0) {
                        // For a batch of 40 messages the row at index 39 is selected.
                        final int position = messages.size() - 1;

                        mChatAdapter.addItems(messages);

                        mListViewMessages.post(new Runnable() {
                            @Override
                            public void run() {
                                mListViewMessages.setSelection(position);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }


    /**
     * Reads the store on the calling thread, then builds a brand new adapter on the UI thread, so
     * every call drops the old adapter and its rows.
     */
    private void displayMessages() {
        try {
            final List<ChatMessage> messages = mDataSource.getChatMessagesOfGroup(mChatGroup.mChatGroupID, CHAT_MESSAGE_LIMIT);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChatAdapter = new ChatAdapter(getActivity(), mChatGroup.mPrivate, SessionManager.getUserID(getActivity()),
                            new ChatAdapter.ChatAdapterListener() {
                                @Override
                                public void onAttachmentClick(Attachment attachment) {
                                    // Images open from the file cache when present; otherwise a
                                    // download dialog fetches them first.
                                    if (attachment.isImage()) {
                                        Bitmap image = FileCacher.getMessagePicture(getActivity(), attachment.mServerFileName);
                                        if (image == null) {
                                            displayPictureDialogDownload(attachment.mServerFileName);
                                        } else {
                                            displayImage(image);
                                        }
                                    } else {
                                        File file = FileCacher.getMessageFile(getActivity(), attachment.mServerFileName);
                                        // Other files are downloaded when missing, using the auth
                                        // key; once present they are opened with a viewer chosen
                                        // by the MIME type of their extension.
                                        if (!file.exists()) {
                                            mDownloadTask = new DownloadTask(getActivity(), attachment, mMessageAttachmentPath, true);
                                            mDownloadTask.execute(MessageBuilder.getFile(
                                                    SessionManager.getAuthKey(getActivity()),
                                                    attachment.mServerFileName));
                                        } else {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("file://" + file.getAbsolutePath()));
                                            intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(attachment.mExtension));
                                            getActivity().startActivity(intent);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadMoreMessagesClick() {
                                    // Asks the server for older history starting just below the
                                    // adapter's reference id. Example: id 500 gives offset 499; an
                                    // id of 0 stays 0.
                                    if (!mIsLoadingChatMessagesFromAPI) {
                                        long offset = mChatAdapter.getLastMessageID();
                                        if (offset > 0) {
                                            offset--;
                                        }
                                        new GetChatMessages(mChatGroup.mChatGroupID, CHAT_MESSAGE_LIMIT, offset).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                            }, messages, !mChatGroup.mHistoryLoaded);
                    // Rows are sorted by date before the adapter is attached, and then the last
                    // row is selected, or row 0 when the list is empty.
                    mChatAdapter.sortOnDate();
                    mListViewMessages.setAdapter(mChatAdapter);
                    mListViewMessages.setSelection(messages.size() > 0 ? messages.size() - 1 : 0);

                    // Any stored message enables database paging from the top of the list.
                    if (messages.size() > 0) {
                        mMoreMessagesInDataBase = true;
                    }

                    // A short local page while the server history is incomplete triggers a server
                    // request, unless one is already running.
                    if (messages.size() < CHAT_MESSAGE_LIMIT
                            && !mChatGroup.mHistoryLoaded
                            && !mIsLoadingChatMessagesFromAPI) {

                        long offset = mChatAdapter.getLastMessageID();
                        if (offset > 0) {
                            offset--;
                        }

                        new GetChatMessages(mChatGroup.mChatGroupID, CHAT_MESSAGE_LIMIT, offset).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }


    private void notifyChatMessagesUnreadChanged() {
        // A local broadcast tells other parts of the app that unread counts changed.
        Intent intent = new Intent("dalnevo.24coms.chatmessageunreadcount");
        BroadCastHelper.sendLocalBroadCast(getContext(), intent);
    }


    private void messageToInput() {
        mEditTextMessage.setText(mMessage.mMessage);
    }


    /**
     * Replaces the static draft with a new message from the input; every pending image is encoded
     * into an attachment, and an image that fails to encode adds a null entry.
     */
    private void inputToMessage() {
        mMessage = new ChatMessage();
        mMessage.mRead = true;
        mMessage.mUserID = SessionManager.getUserID(getContext());
        mMessage.mGroupID = mChatGroup.mChatGroupID;
        mMessage.mMessage = mEditTextMessage.getText().toString();
        mMessage.mMessageDate = Calendar.getInstance().getTimeInMillis();
        mMessage.mAttachments = new ArrayList<>(mImages.size());

        for (ImageAttachment imageAttachment : mImages) {
            mMessage.mAttachments.add(imageAttachmentToAttachment(imageAttachment));
        }
    }


    /**
     * Input is valid when there is text or at least one pending image; otherwise a toast is shown.
     */
    private boolean validateInput() {
        boolean valid = true;
        if (mEditTextMessage.getText().toString().isEmpty() && mImages.size() == 0) {
            ToastWrapper.displayMessage(getActivity(), R.string.message_sendmessage_nomessage, Toast.LENGTH_LONG);
            valid = false;
        }
        return valid;
    }


    /**
     * Drops the message if no adapter exists yet; unread messages are marked read locally and on
     * the server before being added on the UI thread.
     */
    public void addChatMessageToInterface(final ChatMessage chatMessage) {
        if (mChatAdapter != null) {
            if (!chatMessage.mRead) {
                chatMessage.mRead = true;
                setChatMessagesToRead(new long[]{chatMessage.mMessageID});
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChatAdapter.addItem(chatMessage);
                }
            });
        }
    }


    /**
     * The dialog body is an indeterminate spinner while ImageLoadNoImageView fetches the file with
     * the auth key; when the image arrives the dialog closes and the full-screen viewer opens.
     */
    private void displayPictureDialogDownload(String fileName) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppTheme));

        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);

        ImageLoadNoImageView imageLoadNoImageView = new ImageLoadNoImageView(mMessageAttachmentPath, progressBar, fileName, ImageLoadNoImageView.MESSAGE, mStoreImages);
        imageLoadNoImageView.loadImage(SessionManager.getAuthKey(getActivity()));

        dialog.setView(progressBar);
        dialog.setTitle(R.string.dialog_imagepreview_title);
        dialog.setPositiveButton(R.string.button_ok, null);

        final Dialog alertDialog = dialog.create();
        imageLoadNoImageView.setImageDownloadListener(new ImageLoadNoImageView.ImageDownloadListener() {
            @Override
            public void imageDownloaded(Bitmap image, String tag) {
                // Skips the viewer if the fragment has been detached by the time the download
                // ends.
                if (getActivity() != null && alertDialog != null) {
                    alertDialog.dismiss();
                    displayImage(image);
                }
            }
        });
        alertDialog.show();
    }


    private void displayAttachmentPicker() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.dialog_attachmedia_title);
        // Item 0 opens the album and any other item opens the camera; the dialog closes after a
        // choice.
        dialog.setSingleChoiceItems(R.array.array_attachmentpicker, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == 0) {
                    openDeviceAlbum();
                } else {
                    dispatchTakePictureIntent();
                }
                dialogInterface.dismiss();
            }
        });
        dialog.create().show();
    }


    /**
     * Hides the spinner, enables the text field and shows the send icon; an exception, for example
     * when detached, is logged.
     */
    private void enableInterface() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBarSending.setVisibility(View.INVISIBLE);
                    mEditTextMessage.setEnabled(true);
                    mImageViewSendIcon.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }


    /**
     * Shows the spinner in place of the send icon so nothing can be sent.
     */
    private void disableInterface() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBarSending.setVisibility(View.VISIBLE);
                    mImageViewSendIcon.setVisibility(View.INVISIBLE);
                }
            });
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }


    /**
     * The album needs only storage permission; when it is missing the method requests it and
     * returns, so the user has to tap again after granting.
     */
    private void openDeviceAlbum() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckCamera = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(getActivity(),
                        permissions,
                        104);
                return;
            }
        }
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_ALBUM);
    }


    private void dispatchTakePictureIntent() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckStorage = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheckCamera = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA);

            // The camera needs both permissions; if either is missing both are requested and the
            // method returns.
            if (permissionCheckStorage != PackageManager.PERMISSION_GRANTED || permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(getActivity(),
                        permissions,
                        104);
                return;
            }
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The path is kept in static mPhotoPath because, with EXTRA_OUTPUT set, the result intent
        // is not used to find the file.
        File image = CameraHelper.getImageFile();
        mPhotoPath = image.getPath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
        startActivityForResult(intent, TAKE_PHOTO);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SELECT_ALBUM:
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = data.getData();
                    // The DATA column of the media store holds the file path of the picked image.
                    String[] filePath = new String[]{MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(imageUri, filePath, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();

                        // Each returned row becomes its own preview overlay.
                        while (!cursor.isAfterLast()) {
                            int columnIndex = cursor.getColumnIndex(filePath[0]);
                            final String picturePath = cursor.getString(columnIndex);
                            Bitmap yourSelectedImage = ImageHelper.getImageFromPath(picturePath);

                            ImageAttachment image = new ImageAttachment();
                            image.mImage = yourSelectedImage;
                            image.mSelectedFromAlbum = true;
                            image.mImagePath = picturePath;
                            image.mOriginalFileName = getFileNameFromPath(picturePath);

                            displayPhoto(image);
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                }
                break;
            case TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // The photo is read from the path saved before the capture was started.
                    final String picturePath = mPhotoPath;
                    Bitmap yourSelectedImage = ImageHelper.getImageFromPath(picturePath);
                    ImageAttachment image = new ImageAttachment();
                    image.mImage = yourSelectedImage;
                    image.mSelectedFromAlbum = false;
                    image.mImagePath = picturePath;
                    image.mOriginalFileName = new File(picturePath).getName();
                    displayPhoto(image);
                }
                break;
        }
    }


    /**
     * Builds a message with empty text and exactly one attachment, which replaces the static
     * draft.
     */
    private void createImageMessage(ImageAttachment image) {
        mMessage = new ChatMessage();
        mMessage.mRead = true;
        mMessage.mGroupID = mChatGroup.mChatGroupID;
        mMessage.mUserID = SessionManager.getUserID(getContext());
        mMessage.mMessage = "";
        mMessage.mMessageDate = Calendar.getInstance().getTimeInMillis();
        mMessage.mAttachments = new ArrayList<>(1);
        mMessage.mAttachments.add(imageAttachmentToAttachment(image));
    }


    /**
     * The preview overlay sits over the chat layout. Send builds and sends the image and removes
     * the overlay; cancel removes the overlay and deletes the file only when the camera took it,
     * leaving album files alone.
     */
    private void displayPhoto(final ImageAttachment image) {
        final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_chatphoto, mLayoutChatView, false);
        ImageView imageView = layout.findViewById(R.id.imageViewPhoto);
        imageView.setImageBitmap(image.mImage);

        layout.findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createImageMessage(image);
                sendMessage(mMessage);
                mLayoutChatView.removeView(layout);
            }
        });

        layout.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayoutChatView.removeView(layout);
                if (!image.mSelectedFromAlbum) {
                    removeFile(image.mImagePath);
                }
            }
        });

        mLayoutChatView.addView(layout);
    }


    /**
     * Preview with a remove button that takes the image out of the shared pending list and deletes
     * camera-taken files.
     */
    private void displayPictureDialog(final ImageAttachment image) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppTheme));

        ImageView imageViewDisplay = new ImageView(getActivity());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageViewDisplay.setImageBitmap(image.mImage);
        imageViewDisplay.setLayoutParams(params);

        dialog.setView(imageViewDisplay);
        dialog.setTitle(R.string.dialog_imagepreview_title);
        dialog.setPositiveButton(getString(R.string.button_ok), null);
        dialog.setNegativeButton(getString(R.string.button_remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                mImages.remove(image);
                if (!image.mSelectedFromAlbum) {
                    removeFile(image.mImagePath);
                }
            }
        });
        dialog.create().show();
    }


    /**
     * Returns the result of File.delete, or false when an exception was logged.
     */
    private boolean removeFile(String path) {
        try {
            File image = new File(path);
            return image.delete();
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
        }
        return false;
    }


    /**
     * The last backslash is tried before the last slash, and a path with neither is returned
     * whole. Examples: "C:\a\b.jpg" gives "b.jpg"; "/sdcard/x.png" gives "x.png".
     */
    private String getFileNameFromPath(final String path) {

        String name = path;
        int index = name.lastIndexOf("\\");
        if (index == -1) {
            index = name.lastIndexOf("/");
            if (index != -1) {
                name = name.substring(index + 1);
            }
        } else {
            name = name.substring(index + 1);
        }
        return name;
    }


    /**
     * The bitmap goes through ImageActivity's static setter, not through the intent.
     */
    private void displayImage(Bitmap image) {
        ImageActivity.setImage(image);
        getActivity().startActivity(new Intent(getActivity(), ImageActivity.class));
    }


    /**
     * Encodes to Base64, compressed or not depending on the setting read in onCreate; any failure
     * is logged and null is returned.
     */
    private Attachment imageAttachmentToAttachment(ImageAttachment imageAttachment) {
        Attachment attachment = null;
        try {
            attachment = new Attachment();
            attachment.mFileName = imageAttachment.mOriginalFileName;
            if (mCompressImage) {
                attachment.mFileData = imageAttachment.asBase64Compressed();
            } else {
                attachment.mFileData = imageAttachment.asBase64();
            }
        } catch (Exception e) {
            Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
            attachment = null;
        }
        return attachment;
    }


    /**
     * Checks once a second while the fragment is attached; more than 1000 ms after the last text
     * change with the flag set, it sends a typing stop. Example: the last keystroke at t and a
     * check at t plus 1.2 s gives a stop. When detached it clears the field and ends.
     */
    private class TypeListenerThread extends Thread {
        @Override
        public void run() {
            while (getActivity() != null) {
                if ((System.currentTimeMillis() - mLastTextChange) > 1000) {
                    if (mTypingStart) {
                        reportStopTyping();
                    }
                }

                try {
                    sleep(1000);
                } catch (Exception e) {
                    Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
                }
            }
            mTypeListenerThread = null;
            super.run();
        }
    }


    /**
     * The String parameters are not used; all inputs come through the constructor.
     */
    private class SetChatMessagesToRead extends AsyncTask<String, String, Boolean> {

        private int mChatGroupID;
        private long[] mMessageIDs;

        SetChatMessagesToRead(int chatGroupID, long[] messages) {
            mChatGroupID = chatGroupID;
            mMessageIDs = messages;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Boolean doInBackground(String... strings) {
            // An empty array does nothing and returns false. Otherwise the group's read state and
            // unread count are reset in memory before the server call, and the result is true only
            // when the socket reports success.
            if (mMessageIDs.length > 0) {
                mChatGroup.setLastChatMessageIsRead();
                mChatGroup.resetUnreadCount();
                boolean result = mChatWebSocket.setChatMessagesRead(mMessageIDs);
                if (result) {
                    return true;
                }
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean unreadChanged) {
            super.onPostExecute(unreadChanged);
            // Only a successful server update sends the unread-count broadcast.
            if (unreadChanged) {
                notifyChatMessagesUnreadChanged();
            }
        }
    }


    /**
     * The inner mMessage shadows the static draft; it holds the message added optimistically,
     * which is later removed from the adapter by identity.
     */
    private class SendMessage extends AsyncTask<ChatMessage, String, ChatMessage> {

        private ChatMessage mMessage;

        SendMessage(ChatMessage message) {
            mMessage = message;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears the input and shows the message at once, before the network call.
            mEditTextMessage.setText("");
            mChatAdapter.addItem(mMessage);
        }


        @Override
        protected ChatMessage doInBackground(ChatMessage... chatMessages) {
            try {
                // Only the first attachment, if any, is sent; a null result or an exception counts
                // as failure.
                return mChatWebSocket.sendChatMessage(
                        mMessage.mGroupID,
                        mMessage.mSendID,
                        mMessage.mMessage,
                        mMessage.mAttachments.size() > 0 ? mMessage.mAttachments.get(0) : null);
            } catch (Exception e) {
                Log.e(ChatGroupFragment.class.getSimpleName(), e.toString());
            }
            return null;
        }


        @Override
        protected void onPostExecute(ChatMessage chatMessage) {
            super.onPostExecute(chatMessage);

            // Whatever the result, the optimistic row is removed; on failure the text goes back
            // into the input with a toast, and on success the server's copy is added.
            enableInterface();

            mChatAdapter.removeItem(mMessage);

            if (chatMessage == null) {
                mEditTextMessage.setText(mMessage.mMessage);
                ToastWrapper.displayMessage(getActivity(), R.string.message_sendmessage_fail, Toast.LENGTH_SHORT);
            } else {
                mChatAdapter.addItem(chatMessage);
                // The class name is needed to reach the static draft, which the field of this task
                // shadows; resetting it and the pending images prevents them being restored or
                // sent again.
                ChatGroupFragment.mMessage = new ChatMessage();
                mImages.clear();
            }
        }
    }


    /**
     * Maps the socket's boolean to 0 for success and 1 for failure; on success the screen stays
     * open and closing is left to the onChatGroupRemoved event.
     */
    private class RemoveChatGroup extends AsyncTask<String, String, Integer> {

        private int mChatGroupID;

        RemoveChatGroup(int chatGroupID) {
            mChatGroupID = chatGroupID;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            displayProgressBar();
            disableInterface();
        }


        @Override
        protected Integer doInBackground(String... strings) {
            return mChatWebSocket.deleteChatGroup(mChatGroupID) ? 0 : 1;
        }


        @Override
        protected void onPostExecute(Integer error) {
            super.onPostExecute(error);

            enableInterface();
            hideProgressBar();

            if (error > 0) {
                ToastWrapper.displayMessage(getActivity(), R.string.message_removechatgroup_failed, Toast.LENGTH_SHORT);
            }
        }
    }


    /**
     * Same flow as RemoveChatGroup, but for leaving; on success closing is left to the socket
     * events.
     */
    private class LeaveChatGroup extends AsyncTask<String, String, Integer> {

        private int mChatGroupID;

        LeaveChatGroup(int chatGroupID) {
            mChatGroupID = chatGroupID;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            displayProgressBar();
            disableInterface();
        }


        @Override
        protected Integer doInBackground(String... strings) {
            return mChatWebSocket.leaveChatGroup(mChatGroupID) ? 0 : 1;
        }


        @Override
        protected void onPostExecute(Integer error) {
            super.onPostExecute(error);

            enableInterface();
            hideProgressBar();

            if (error > 0) {
                ToastWrapper.displayMessage(getActivity(), R.string.message_removechatgroup_failed, Toast.LENGTH_SHORT);
            }
        }
    }


    /**
     * Requests up to mLimit messages below mFromID over the socket on a pool thread, with the
     * loading flag held for the whole request.
     */
    private class GetChatMessages extends AsyncTask<String, String, List<ChatMessage>> {

        public int mChatGroupID;
        private int mLimit;
        private long mFromID;

        GetChatMessages(int chatGroupID, int limit, long fromID) {
            this.mChatGroupID = chatGroupID;
            this.mLimit = limit;
            this.mFromID = fromID;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mIsLoadingChatMessagesFromAPI = true;
            displayProgressBar();
        }


        @Override
        protected List<ChatMessage> doInBackground(String... strings) {

            // A null result means the request failed and is passed on so onPostExecute shows a
            // toast.
            List<ChatMessage> messages = mChatWebSocket.requestChatMessages(mChatGroupID, mFromID, mLimit);

            if (messages == null) {
                messages = null;
            } else {
                // A page shorter than the limit means the server has no older messages, so the
                // socket and the group both record that the history is loaded.
                if (messages.size() < mLimit) {
                    mChatWebSocket.setChatGroupHistoryLoaded(mChatGroup.mChatGroupID);
                    mChatGroup.mHistoryLoaded = true;
                }

                // Unread ids from this page are copied into a primitive array and marked read in
                // one batch.
                List<Long> messagesToRead = new ArrayList<>();
                for (ChatMessage chatMessage : messages) {
                    if (!chatMessage.mRead) {
                        messagesToRead.add(chatMessage.mMessageID);
                    }
                }

                if (messagesToRead.size() > 0) {
                    long[] ids = new long[messagesToRead.size()];
                    int i = 0;
                    for (Long readID : messagesToRead) {
                        ids[i] = readID;
                        i++;
                    }
                    setChatMessagesToRead(ids);
                }

                // An offset of 0 asks for the newest page, and its first element is stored as the
                // group's last message.
                if (mFromID == 0 && messages.size() > 0) {
                    mChatGroup.setLastChatMessage(messages.get(0));
                }
            }
            return messages;
        }


        @Override
        protected void onPostExecute(List<ChatMessage> chatMessages) {
            super.onPostExecute(chatMessages);

            hideProgressBar();
            if (chatMessages != null) {
                // Adds the page to the current adapter and, once history is complete, turns off
                // the adapter's load-more option.
                addChatMessages(chatMessages);

                if (mChatGroup.mHistoryLoaded && mChatAdapter != null) {
                    mChatAdapter.setMoreMessagesAvailable(false);
                }
            } else {
                ToastWrapper.displayMessage(getActivity(), R.string.message_getchathistory_fail, Toast.LENGTH_LONG);
            }

            // Reset even after a failure, so a later request can still start.
            mIsLoadingChatMessagesFromAPI = false;
        }
    }

    /**
     * Implemented by the host and passed in through newInstance; the calls above check for null in
     * most places.
     */
    public interface GroupChatListener {
        /**
         * Listener for chatgroup events.
         */

        void onOpenGroupInfoClick(ChatGroup chatGroup);

        void onRemovedGroup();

        void onAddUser(ChatGroup chatGroup);

        void onRemoveUser(ChatGroup chatGroup);

        void onLeftGroup();
    }
}
