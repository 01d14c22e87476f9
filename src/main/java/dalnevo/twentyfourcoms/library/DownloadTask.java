/*
 * Downloads an attachment to a local file while showing progress, then posts a notification and
 * opens the file with a viewer chosen from its extension's MIME type. onPreExecute takes a wake
 * lock and shows the optional dialog, doInBackground streams the response to disk and reports
 * percent progress, and onPostExecute or onCancelled releases the lock. The first execute argument
 * is sent as the request body. doInBackground returns null on success and an error text otherwise,
 * which onPostExecute turns into a toast.
 */
package dalnevo.twentyfourcoms.library;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import dalnevo.httphelper.HttpHelper;
import dalnevo.twentyfourcoms.library.model.Attachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

public class DownloadTask extends AsyncTask<JSONObject, Integer, String> {
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private PowerManager.WakeLock mWakeLock;
	private String mUrl;
	private Attachment mAttachment;
	
	public DownloadTask(Context context, Attachment attachment, String url, boolean showProgressDialog){
		super();
		mContext = context;
		mAttachment = attachment;
		mUrl = url;
		if(showProgressDialog)
			initProgressDialogDownload();
	}
	
	@Override
	protected String doInBackground(JSONObject... jsonObject) {
        InputStream input = null;  
        OutputStream output = null;
        try {
        	HttpHelper.InputStreamResponse response;
            long total = 0;
            long fileLength = 0;
            
            response = HttpWrapper.fetchFile(mUrl, jsonObject[0]).getInputStreamResponse();
            // A null stream response ends the task with an error text, which becomes a "Download
            // error" toast.
            if(response == null)
            	return "HttpHelper returned error";
            
            fileLength = response.contentLength;
            input = response.mInputStream;
            // Written where its screen looks for it: agenda and chat files in their own
            // directories, post and POI files in the post directory.
            File file = mUrl.equals(URLManager.getAgendaAttachmentURL()) ? FileCacher.getAgendaFile(mContext, mAttachment.mServerFileName)
                    : mUrl.equals(URLManager.getChatMessageAttachmentURL()) ? FileCacher.getMessageFile(mContext, mAttachment.mServerFileName)
                    : FileCacher.getPostFile(mContext, mAttachment.mServerFileName);
            output = new FileOutputStream(file.getAbsolutePath());
            byte data[] = new byte[4096];
            int count;
            
            // Copies in 4096-byte chunks; on cancel it returns at once and AsyncTask then calls
            // onCancelled rather than onPostExecute, so no toast is shown.
            while ((count = input.read(data)) != -1) {
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // Percent is total times 100 over length, so 2048 of 8192 bytes gives 25; a length
                // of zero or less sends no updates and leaves the dialog indeterminate.
                if (fileLength > 0)
                	publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
            
            //All downloaded, now display a notification so the user can open the downloaded file
            displayFileDownloadedNotification(file.getAbsolutePath(), mAttachment.mFileName, mAttachment.mExtension);
            
            //Also open the downloaded file directly
            Intent showFileIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("file://" + file.getAbsolutePath()));
            // setDataAndType replaces the data given in the constructor with the same file URI
            // plus its MIME type; an extension with no known type leaves the type null.
            showFileIntent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(mAttachment.mExtension));
            if(mContext != null)
            	mContext.startActivity(showFileIntent);
        } catch (Exception e) {
            return e.toString();
            
        } finally {
        	try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {}
        }
        // Reached only after the file was written and opened, signalling success.
        return null;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off. It is released in
		// onPostExecute or onCancelled.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		mWakeLock.acquire();
		if(mProgressDialog != null)
			mProgressDialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if(mProgressDialog!=null){
			mProgressDialog.setIndeterminate(false);
			// The first update switches the dialog from its indeterminate start to a 0 to 100
			// scale.
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(progress[0]);
		}
		
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Release pairs with the acquire in onPreExecute, which runs before either callback.
		mWakeLock.release();
		if(mProgressDialog!=null)
			mProgressDialog.dismiss();
		if (result != null)
			ToastWrapper.displayMessage(mContext,"Download error: "+result, Toast.LENGTH_LONG);
		else
			ToastWrapper.displayMessage(mContext,"File downloaded", Toast.LENGTH_SHORT);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		mWakeLock.release();
	}
	
	private void initProgressDialogDownload(){
		mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("Downloading");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling the dialog cancels the task with interruption, which the copy loop notices
        // through isCancelled.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	DownloadTask.this.cancel(true);
            }
        });
	}

	private void displayFileDownloadedNotification(String fileLocation, String fileName, String extension){
    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("file://" + fileLocation));
    	File file = new File(fileLocation);
    	intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
    	
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
    	// The viewer intent goes on top of a back stack derived from MainActivity, and the
    	// resulting PendingIntent, request code 0 with FLAG_UPDATE_CURRENT, is shared by the tap
    	// action and the button.
    	stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
        .setContentTitle(mContext.getString(R.string.label_filedownloaded)).setContentText(fileName)
        .setSmallIcon(R.drawable.notificationicon_24c).setContentIntent(resultPendingIntent)
        .addAction(R.drawable.notificationicon_24c, "Call", resultPendingIntent);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // The id is drawn from 0 to 99999 by a generator seeded with the current time, so
        // downloads usually get separate notifications instead of replacing one another.
        int mId = new Random(Calendar.getInstance().getTimeInMillis()).nextInt(100000);
        mNotificationManager.notify(mId, mBuilder.build());
    }
}
