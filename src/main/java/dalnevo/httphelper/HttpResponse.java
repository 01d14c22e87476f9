/*
 * A result object filled by HttpHelper through package-private setters, so only code in
 * dalnevo.httphelper can set it and callers only read it. Which getter returns data depends on
 * which HttpHelper method made the object; the other getters return null.
 */
package dalnevo.httphelper;

import android.graphics.Bitmap;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class HttpResponse {

    private JSONObject mObject;
    private Bitmap mBitMap;
    private HttpHelper.InputStreamResponse mInputStreamResponse;
    private int mStatusCode;

    public int getStatusCode(){
        return mStatusCode;
    }

    public boolean isSuccess(){
        // True for 200 to 299 (HTTP_OK is 200 and HTTP_MULT_CHOICE is 300), so the 500 set when an
        // exception is caught counts as failure.
        return (mStatusCode >= HttpURLConnection.HTTP_OK && mStatusCode < HttpURLConnection.HTTP_MULT_CHOICE);
    }

    void setStatusCode(int statusCode){
        mStatusCode = statusCode;
    }

    void setBitMap(Bitmap bitMap){
        mBitMap = bitMap;
    }

    void setJSONObject(JSONObject object){
        mObject = object;
    }

    void setInputSteamResponse(HttpHelper.InputStreamResponse inputStream){
        mInputStreamResponse = inputStream;
    }

    public JSONObject getResponseJSON(){
        return mObject;
    }

    public Bitmap getResponseBitmap(){
        return mBitMap;
    }

    public HttpHelper.InputStreamResponse getInputStreamResponse(){
        return mInputStreamResponse;
    }

}
