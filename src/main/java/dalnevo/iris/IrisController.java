/*
 * Shows rotating advertisement images in a ViewAnimator. When no ads are cached, it posts a JSON
 * news request carrying location, language and app identifier, and parses the reply's "news" array
 * into IrisAd entries. It then downloads each image on its own thread and adds one ImageView per
 * ad through the GUI handler. The ad list and first-image flag are static, so all controllers in
 * the process share them, and a placeholder stays until the first image of the current list clears
 * it. initIrisController must run before activateSwitchDisplayThread or forceReloadAdds, since
 * both read mConfig.
 */
package dalnevo.iris;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import dalnevo.httphelper.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IrisController extends ViewAnimator
{

    private final static String PATHNEWS = "/api/news";
    private final static String PATHIMAGES = "/api/images/";


    private IrisConfig mConfig;
    /**
     * Static: replaced wholesale by each finished news request and shared by all controllers, so
     * init skips the request once any controller has filled it.
     */
    private static List<IrisAd> mAds = new ArrayList<>();
    private Handler mGuiHandler;
    private double mLatitude;
    private double mLongitude;
    /**
     * Static flag, reset for each new ad list; the first image thread to see it false sets it and
     * clears the animator, removing the placeholder and any views from the previous list.
     */
    private static boolean mFirstImageDownloaded = false;
    /**
     * Doubles as the stop signal: the rotation loop exits once this field is null.
     */
    private SwitchViewThread mSwitchViewThread;
    private boolean mInitComplete = false;

    public IrisController(Context context)
    {
        super(context);
        mGuiHandler = new Handler();
    }

    public IrisController(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mGuiHandler = new Handler();
        setInAnimation(context, R.anim.slidein);
        setOutAnimation(context, R.anim.slideout);

    }

    public void initIrisController(IrisConfig config)
    {
        mConfig = config;
        // An empty list triggers a fetch; otherwise cached ads are shown, downloading only images
        // still missing.
        if (mAds.size() == 0)
        {
            new getIrisAds().execute("");
        }
        else
        {
            downloadAdImages();
        }
        if (!mFirstImageDownloaded && config.mDefaultImageResourceID > 0)
        {
            addView(defaultImageToImageView());
        }
        mInitComplete = true;
    }

    public boolean isInitComplete()
    {
        return mInitComplete;
    }

    public void forceReloadAdds()
    {
        new getIrisAds().execute("");
    }

    public void setLocation(double latitude, double longitude)
    {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    private void downloadAdImages()
    {
        if (mAds != null)
        {
            for (IrisAd curAd : mAds)
            {
                // Ads without a bitmap get their own download thread, which adds the view when
                // done; ads already holding one are added at once.
                if (curAd.mImage == null)
                {
                    new getImageOnThread(curAd).start();
                }
                else
                {
                    addImageToAnimator(curAd);
                }
            }
        }
    }

    private void addImageToAnimator(final IrisAd ad)
    {
        if (mGuiHandler != null)
        {
            // addView must run on the handler's thread, which is the thread that constructed the
            // controller; download threads call this method.
            mGuiHandler.post(new Runnable()
            {
                public void run()
                {
                    addView(advertisementToImageView(ad));

                }


            });
        }
    }

    private synchronized void clearImageAnimator()
    {
        if (mGuiHandler != null)
        {
            // Posted like the adds, so it runs in queue order: views posted before it are removed,
            // those posted after survive.
            mGuiHandler.post(new Runnable()
            {
                public void run()
                {
                    removeAllViews();

                }


            });
        }
    }

    private ImageView advertisementToImageView(final IrisAd ad)
    {
        ImageView curImageView = new ImageView(getContext());
        curImageView.setImageBitmap(ad.mImage);
        curImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(mConfig.mAdWidth, mConfig.mAdHeight);
        curImageView.setLayoutParams(params);
        // Only a non-empty link makes the image clickable, opening it with an ACTION_VIEW intent.
        if (ad.mUrl != null && ad.mUrl.length() > 0)
        {
            curImageView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.mUrl));
                    getContext().startActivity(browserIntent);
                }
            });
        }
        return curImageView;
    }

    private ImageView defaultImageToImageView()
    {
        ImageView curImageView = new ImageView(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(mConfig.mAdWidth, mConfig.mAdHeight);
        curImageView.setLayoutParams(params);
        curImageView.setImageResource(mConfig.mDefaultImageResourceID);
        return curImageView;
    }

    private JSONObject createIRISGetNewsMessage(double latitude, double longitude)
    {
        JSONObject jsonMessage = new JSONObject();
        try
        {
            jsonMessage.put("latitude", latitude);
            jsonMessage.put("longitude", longitude);
            jsonMessage.put("language", mConfig.mLanguage);
            jsonMessage.put("os", "android");
            jsonMessage.put("identifier", mConfig.mAppIdentifier);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Returns null if any put fails, e.g. a NaN latitude, which org.json rejects.
            jsonMessage = null;
        }
        return jsonMessage;
    }

    private List<IrisAd> parseAdvertisements(JSONObject adjson)
    {
        List<IrisAd> jsonAds;
        try
        {
            // A missing "news" array or a null response falls back to an empty list, so no images
            // are fetched.
            JSONArray ads = adjson.getJSONArray("news");
            jsonAds = new ArrayList<IrisAd>(ads.length());
            for (int loop = 0; loop < ads.length(); loop++)
            {
                IrisAd ad = parseAdvertisement(ads.getJSONObject(loop));
                // Skip entries that could not be parsed
                if (ad != null)
                {
                    jsonAds.add(ad);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            jsonAds = new ArrayList<>();
        }
        return jsonAds;
    }

    private IrisAd parseAdvertisement(JSONObject adjson)
    {
        IrisAd ad;
        try
        {
            ad = new IrisAd();
            ad.mImageURL = adjson.getString("imageLink");
            ad.mUrl = adjson.getString("link");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ad = null;
        }
        return ad;

    }

    public void activateSwitchDisplayThread()
    {
        // Each call starts a new thread; all of them stop when deactivateSwitchDisplayThread
        // clears the field, since the loop only tests it for null.
        mSwitchViewThread = new SwitchViewThread();
        mSwitchViewThread.start();
    }

    public void deactivateSwitchDisplayThread()
    {
        // The loop sees this within one 50 ms sleep.
        mSwitchViewThread = null;
    }

    private class SwitchViewThread extends Thread
    {
        private final static long SLEEPTIME = 50;
        private long mSleepCounter = 0;

        @Override
        public void run()
        {
            super.run();
            // A display length of 0 or less skips the loop, disabling rotation.
            while (mGuiHandler != null && mSwitchViewThread != null && mConfig.mDisplayLength > 0)
            {
                try
                {
                    // Counter grows 50 ms per pass: with mDisplayLength 3000, showNext is posted
                    // after 60 sleeps, then the counter restarts.
                    if (mSleepCounter >= mConfig.mDisplayLength)
                    {
                        mGuiHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                // Rotation needs more than one ad in the list; it counts ads, not
                                // child views.
                                if (mAds != null && mAds.size() > 1)
                                {
                                    showNext();
                                }
                            }


                        });
                        mSleepCounter = 0;
                    }
                    sleep(SLEEPTIME);
                    mSleepCounter += SLEEPTIME;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private class getImageOnThread extends Thread
    {
        public IrisAd mAd;

        public getImageOnThread(IrisAd ad)
        {
            mAd = ad;
        }

        @Override
        public void run()
        {
            super.run();
            // Image URL is mIRISUrl + PATHIMAGES + the ad's mImageURL.
            Bitmap curBitmap = HttpHelper.fetchImageMemoryEfficient(mConfig.mIRISUrl + PATHIMAGES + mAd.mImageURL).getResponseBitmap();
            mAd.mImage = curBitmap;
            // The class lock makes the flag check, the clear and this add one step, so only the
            // first finished thread clears, and its clear is queued ahead of its own add.
            synchronized (IrisController.class)
            {
                if (!mFirstImageDownloaded)
                {
                    mFirstImageDownloaded = true;
                    clearImageAnimator();
                }
                addImageToAnimator(mAd);
            }
        }
    }


    private class getIrisAds extends AsyncTask<String, String, JSONObject>
    {

        /**
         * Runs off the UI thread and reads mLatitude and mLongitude at this moment, so setLocation
         * must come first to affect the request.
         */
        protected JSONObject doInBackground(String... inparams)
        {
            return HttpHelper.doJSONPost(mConfig.mIRISUrl + PATHNEWS, null, createIRISGetNewsMessage(mLatitude, mLongitude)).getResponseJSON();
        }

        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            // Runs on the UI thread; the new list replaces the old, and existing views stay until
            // its first image arrives.
            mAds = parseAdvertisements(result);
            synchronized (IrisController.class)
            {
                mFirstImageDownloaded = false;
            }
            downloadAdImages();
        }
    }
}
