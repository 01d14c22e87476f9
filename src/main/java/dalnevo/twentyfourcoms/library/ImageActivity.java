package dalnevo.twentyfourcoms.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows the image set by setImage full screen and zoomable.
 */
public class ImageActivity extends Activity
{
    /**
     * Static so a bitmap set before launch reaches onCreate; the launch intent has no extras.
     */
    private static Bitmap mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (mImage == null)
        {
            finish();
            return;
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.view_displayimage);

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        imageView.setImageBitmap(mImage);
        new PhotoViewAttacher(imageView);
    }

    public static synchronized void setImage(Bitmap image)
    {
        mImage = image;
    }
}
