/*
 * Shows one organizer item in full: group name, subject, due date, body, group icon and a strip of
 * attachment thumbnails. The item comes from a static field that setOrganizerItem must fill before
 * the activity starts, and an unread item is marked read through TwentyFourDataSource. Tapping an
 * image attachment opens it in ImageActivity, from the cache or after a download dialog. Tapping
 * any other attachment opens the cached file in an external viewer, or starts a DownloadTask when
 * no cached copy exists.
 */
package dalnevo.twentyfourcoms.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.OrganizerItem;

import java.io.File;

public class OrganizerItemActivity extends AppCompatActivity {
    private TextView mTextViewSubject;
    private TextView mTextViewBody;
    private TextView mTextViewGroupName;
    private TextView mTextViewDueDate;

    private ImageView mImageViewGroupIcon;
    private LinearLayout mLayoutAttachments;

    /**
     * Read from settings in onCreate and passed to the image loaders and the download dialog.
     */
    private boolean mStoreImages;

    private DownloadTask mDownloadTask;

    /**
     * Static, so it outlives a single instance and is shared by every OrganizerItemActivity.
     */
    private static OrganizerItem mOrganizerItem;
    private Toolbar mToolBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mOrganizerItem == null) {
            // finish() only schedules the close; the rest of onCreate still runs, which is why
            // later steps check mOrganizerItem for null again.
            finish();
        }

        setContentView(R.layout.activity_organizeritem);

        mStoreImages = SettingsManager.getStoreFiles(this);

        // The read flag is stored through the data source; the in-memory item's mRead field is not
        // touched here.
        if (mOrganizerItem != null && !mOrganizerItem.mRead) {
            TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(this);

            if (dataSource != null)
                dataSource.setAgendaToRead(mOrganizerItem.mID);
        }

        mTextViewSubject = (TextView) findViewById(R.id.textViewSubject);
        mTextViewGroupName = (TextView) findViewById(R.id.textViewGroupName);
        mTextViewBody = (TextView) findViewById(R.id.textViewBody);
        mTextViewDueDate = (TextView) findViewById(R.id.textViewDueDate);
        mImageViewGroupIcon = (ImageView) findViewById(R.id.imageViewGroupIcon);
        mLayoutAttachments = (LinearLayout) findViewById(R.id.layoutAttachments);

        mToolBar = (Toolbar) findViewById(R.id.toolbar);

        Typeface typeFaceRegular = Fonts.getRegularFont();
        Typeface typeFaceBold = Fonts.getBoldFont();

        // Subject text uses the bold font, and the other three fields use the regular one; a
        // missing font leaves the layout's typeface.
        if (typeFaceRegular != null) {
            mTextViewGroupName.setTypeface(typeFaceRegular);
            mTextViewBody.setTypeface(typeFaceRegular);
            mTextViewDueDate.setTypeface(typeFaceRegular);
        }

        if (typeFaceBold != null) {
            mTextViewSubject.setTypeface(typeFaceBold);
        }

        initToolBar();
        displayAgenda();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // With no break or early return, the call still reaches the superclass after finish().
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Must be called before this activity is started, otherwise onCreate finishes it straight
     * away.
     */
    public static synchronized void setOrganizerItem(OrganizerItem organizerItem) {
        mOrganizerItem = organizerItem;
    }

    private void displayAgenda() {
        if (mOrganizerItem != null) {

            mTextViewGroupName.setText(mOrganizerItem.mGroupName);
            mTextViewSubject.setText(mOrganizerItem.mSubject);
            mTextViewDueDate.setText(DateFormats.getTimeFirstDateFormat().format(Long.valueOf(mOrganizerItem.mDueDate)));
            mTextViewBody.setText(mOrganizerItem.mBody);

            new IconLoader(mOrganizerItem, mImageViewGroupIcon, true, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Clears the strip first so that calling this again does not add duplicate thumbnails.
            mLayoutAttachments.removeAllViews();

            if (mOrganizerItem.mAttachments != null) {
                for (Attachment attachment : mOrganizerItem.mAttachments) {
                    ImageView imageView = attachmentToImageView(attachment);
                    mLayoutAttachments.addView(imageView);
                }
            }
        }
    }

    private void displayPictureDialogDownload(String imageName) {
        // The indeterminate ProgressBar is the dialog's only content while the full image loads.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);

        final ImageLoadNoImageView imageLoad = new ImageLoadNoImageView(URLManager.getAgendaAttachmentURL(), progressBar, imageName, ImageLoadNoImageView.AGENDA, mStoreImages);
        imageLoad.loadImage(SessionManager.getAuthKey(this));

        builder.setView(progressBar);
        builder.setTitle(R.string.dialog_imagepreview_title);
        builder.setPositiveButton(R.string.button_ok, null);
        final Dialog dialog = builder.create();

        // When the download completes, the dialog closes and the bitmap opens in ImageActivity.
        imageLoad.setImageDownloadListener(new ImageLoadNoImageView.ImageDownloadListener() {
            @Override
            public void imageDownloaded(Bitmap bitmap, String filename) {
                if (dialog != null) {
                    dialog.dismiss();
                    displayImage(bitmap);
                }
            }
        });

        dialog.show();
    }

    private void initToolBar()
    {
        setSupportActionBar(mToolBar);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        invalidateOptionsMenu();
    }

    /**
     * The bitmap goes to ImageActivity through its static setter before the activity is started.
     */
    private void displayImage(Bitmap bitmap) {
            ImageActivity.setImage(bitmap);
            startActivity(new Intent(this, ImageActivity.class));
    }

    private ImageView attachmentToImageView(final Attachment attachment) {
        ImageView imageView = new ImageView(this);

        if (attachment.isImage()) {
            // Thumbnails are cached under the server file name with a "thumb_" prefix, while taps
            // below look up the full picture under the plain name.
            String fileName = "thumb_" + attachment.mServerFileName;
            Bitmap bitmap = FileCacher.getAgendaPicture(this, fileName);

            if (bitmap == null) {
                ImageLoad imageLoad = new ImageLoad(URLManager.getAgendaAttachmentURL(), imageView, null, fileName, ImageLoad.AGENDA, mStoreImages, false, false);
                imageLoad.loadImage(MessageBuilder.getFile(SessionManager.getAuthKey(this), fileName));
            } else {
                imageView.setImageBitmap(bitmap);
            }
        } else {
            imageView.setImageResource(attachment.getFileTypeIcon());
        }

        // Each thumbnail is a 75 dp square, converted to pixels for this display, with a 5 dp left
        // gap.
        int size = (int) DpToPix.dpToPx(getApplicationContext(), 75);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.leftMargin = (int) DpToPix.dpToPx(getApplicationContext(), 5);

        imageView.setLayoutParams(params);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachment.isImage()) {
                    Bitmap bitmap = FileCacher.getAgendaPicture(OrganizerItemActivity.this, attachment.mServerFileName);

                    if (bitmap != null) {
                        displayImage(bitmap);
                    } else {
                        displayPictureDialogDownload(attachment.mServerFileName);
                    }
                } else {
                    File file = FileCacher.getAgendaFile(OrganizerItemActivity.this, attachment.mServerFileName);

                    // With no cached copy, DownloadTask fetches the file; when one exists it is
                    // opened directly.
                    if (!file.exists()) {
                        mDownloadTask = new DownloadTask(OrganizerItemActivity.this, attachment, URLManager.getAgendaAttachmentURL(), true);
                        mDownloadTask.execute(MessageBuilder.getFile(SessionManager.getAuthKey(OrganizerItemActivity.this), attachment.mServerFileName));
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + file.getAbsolutePath()));
                        // setDataAndType replaces the URI given to the constructor and adds a MIME
                        // type looked up from the attachment's extension.
                        intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(attachment.mExtension));
                        startActivity(intent);
                    }
                }
            }
        });

        return imageView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
