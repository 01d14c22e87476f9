/*
 * Draws its bitmap as a filled circle cut from the middle of the image. The constructor wraps the
 * bitmap in an edge-clamped shader on an antialiased, filtered paint. onBoundsChange fits the
 * shader's matrix to the new bounds and sets the radius, and draw paints a single circle at the
 * bounds' centre. draw depends on onBoundsChange having run first: until then mRadius is 0 and
 * nothing shows.
 */
package dalnevo.twentyfourcoms.library;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to a circle (centre crop), used for profile and group pictures.
 */
public class RoundImage extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint;
    private final BitmapShader mShader;
    private float mRadius;

    public RoundImage(Bitmap bitmap) {
        mBitmap = bitmap;
        // CLAMP repeats the edge pixels outside the bitmap, but because the shorter side is scaled
        // to the circle's diameter, the circle always falls inside the scaled bitmap.
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setShader(mShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Scale the shorter side of the bitmap to the circle and centre it.
        float size = Math.min(bounds.width(), bounds.height());
        // Math.max(1, …) keeps a bitmap with a zero side from dividing by zero. Example: bounds
        // 100x80 and bitmap 400x200 give size 80 and scale 80/200 = 0.4, so the bitmap becomes
        // 160x80; the x shift is 50 - 80 = -30 and the y shift is 40 - 40 = 0, so the middle 80
        // columns fill the circle.
        float scale = size / Math.max(1, Math.min(mBitmap.getWidth(), mBitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.exactCenterX() - mBitmap.getWidth() * scale / 2f,
                bounds.exactCenterY() - mBitmap.getHeight() * scale / 2f);
        mShader.setLocalMatrix(matrix);
        mRadius = size / 2f;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), mRadius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners outside the circle are left transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The intrinsic size is the whole bitmap, so a wrap_content view takes the bitmap's size and
     * the circle then uses the shorter side of it.
     */
    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }
}
