/*
 * Stand-in for the ZBar barcode scanner's ZBarScannerView (me.dm7.barcodescanner:zbar): a
 * FrameLayout without a camera, so the camera calls do nothing. A scanned code reaches the app as
 * the camera would deliver it, through the ResultHandler set on the view; scan(String) is that
 * camera, for tests.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler mResultHandler;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
    }

    /**
     * For tests: the camera has read a code with this text.
     */
    public void scan(String contents) {
        if (mResultHandler != null) {
            mResultHandler.handleResult(new Result(contents));
        }
    }
}
