/*
 * Scans QR codes with the camera and acts on a JSON payload that carries either a report ID or a
 * group code. onCreate builds the scanner view and reads an optional request code, and onResume
 * and onPause start and stop the camera. handleResult parses each scan. With a positive request
 * code the value goes back to the caller as an Intent result; otherwise it is handed to static
 * setters on MainActivity.
 */
package dalnevo.twentyfourcoms.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.json.JSONObject;

public class ScannerActivity extends Activity implements ZBarScannerView.ResultHandler {
    private ZBarScannerView mScannerView;
    /**
     * Stays 0 unless the launching Intent carries a "requestCode" extra; 0 or a negative value
     * sends results to MainActivity in handleResult instead.
     */
    private int mRequestCode;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        mScannerView = new ZBarScannerView(this); // Programmatically initialize the scanner view
        // Limiting the format list to QR codes means the scanner reports no other barcode type.
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>(1);
        formats.add(0, BarcodeFormat.QRCODE);
        mScannerView.setFormats(formats);
        setContentView(mScannerView); // Set the scanner view as the content view
        if (getIntent().getExtras() != null) {
            mRequestCode = getIntent().getExtras().getInt("requestCode", 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        try {
            // Contents that are not JSON, or a "reportID" that is not an int, throw here and land
            // in the catch, which skips finish() so scanning continues.
            JSONObject scanObject = new JSONObject(rawResult.getContents());
            if(scanObject.has("reportID")) {
                int id = scanObject.getInt("reportID");
                if(id>0) {
                    if (mRequestCode > 0) {
                        Intent response = new Intent();
                        response.putExtra("reportID", id);
                        // The request code is passed as the result code, so the caller receives it
                        // as resultCode.
                        setResult(mRequestCode, response);
                    } else {
                        MainActivity.setReportIDToLoad(id);
                    }
                }
            } else if(scanObject.has("groupCode")) {
                String info = scanObject.getString("groupCode");
                if(!info.isEmpty()) {
                    if(mRequestCode>0) {
                        Intent response = new Intent();
                        response.putExtra("groupCode",info);
                        setResult(mRequestCode,response);
                    } else {
                        MainActivity.setJoinGroupCode(info);
                    }
                }
            }
            // Close the scanner
            finish();
        } catch (Exception e) {
            Log.e(ScannerActivity.class.getSimpleName(), e.toString());
        }
        // Reached after both outcomes, including after finish() has already been called.
        mScannerView.resumeCameraPreview(this);
    }
}
