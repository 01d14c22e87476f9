/*
 * Runs blocking HTTP requests with OkHttp and wraps each outcome in an HttpResponse. Every public
 * method makes its own client with createClient, builds a Request with optional headers, runs it
 * on the calling thread with execute(), and copies the status code plus any JSON, stream or bitmap
 * into the result. Any exception is caught and reported as status 500 (HTTP_INTERNAL_ERROR), so a
 * network failure looks the same as a server 500. The image fetchers send the same request twice:
 * once to read the image size, and once to decode it with a sample size from
 * calculateInSampleSize.
 */
package dalnevo.httphelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.AbstractMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Class that handles all the http post/gets requests and fetches pictures
 */
public class HttpHelper {

    private static final String TAG = "httpHelper";

    /**
     * Media type for the JSON posts; RequestBody.create encodes the string as UTF-8 to match its
     * charset.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Holds a response body stream that is still open, plus its length; contentLength is -1 when
     * the server gave no length. Whoever gets this object has to read and close the stream to free
     * the connection.
     */
    public static class InputStreamResponse {
        public InputStream mInputStream;
        public long contentLength;
    }

    /**
     * A new client for each request, so no connection pool or cache is shared between calls.
     */
    private static OkHttpClient createClient(){
        return new OkHttpClient();
    }

    /**
     * Post a jsonobject to the given url
     *
     * @param url  api endpoint
     * @param json json object to post
     * @return the json response
     */
    public static HttpResponse doJSONPost(String url, List<AbstractMap.SimpleEntry> headers, JSONObject json) {

        // Sends the JSON as a POST body and parses a successful reply into a JSONObject; on
        // failure only the status code is set.
        OkHttpClient client = createClient();
        HttpResponse response;
        try {
            // A null json throws NullPointerException here, which the catch below turns into a 500
            // result.
            RequestBody body = RequestBody.create(JSON, json.toString());
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(body);
            // A null list means no extra headers. Each key and value goes through toString, so a
            // null entry throws and the call reports 500; addHeader appends, so repeated keys send
            // several header lines.
            if (headers != null) {
                for(AbstractMap.SimpleEntry header : headers) {
                    requestBuilder.addHeader(header.getKey().toString(), header.getValue().toString());
                }
            }
            Request request = requestBuilder.build();
            Response responseOK = client.newCall(request).execute();

            response = new HttpResponse();
            response.setStatusCode(responseOK.code());
            // isSuccessful covers codes 200 to 299. string() reads the whole body and closes it; a
            // body that is not a JSON object throws JSONException, and the catch then replaces the
            // result with a 500.
            if (responseOK.isSuccessful()) {
                response.setJSONObject(new JSONObject(responseOK.body().string()));
            } else {
                Log.d(TAG, "response unsuccessful");
                // The body is closed unread so the connection is released; the JSON stays null but
                // the real status code is kept.
                responseOK.body().close();
            }
        } catch (Exception ex) {
            // A new result is built here because the assignment in the try block may not have
            // happened.
            Log.e(TAG, "Error doing post " + ex.toString());
            response = new HttpResponse();
            response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        return response;
    }
    /**
     * Post without json object to the given url
     *
     * @param url  api endpoint
     * @return the http response
     */
    public static HttpResponse doEmptyPost(String url, List<AbstractMap.SimpleEntry> headers) {
        OkHttpClient client = createClient();
        HttpResponse response;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            // post() needs a body object, so a zero-length body with no content type is sent.
            requestBuilder.post(RequestBody.create(null, new byte[0]));
            if (headers != null) {
                for(AbstractMap.SimpleEntry header : headers) {
                    requestBuilder.addHeader(header.getKey().toString(), header.getValue().toString());
                }
            }
            Request request = requestBuilder.build();
            Response responseOK = client.newCall(request).execute();

            response = new HttpResponse();
            response.setStatusCode(responseOK.code());
            // Only the status is returned, so the body is closed right away whatever the outcome.
            responseOK.body().close();
            if (!responseOK.isSuccessful()) {
                Log.d(TAG, "response unsuccessful");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error doing post " + ex.toString());
            response = new HttpResponse();
            response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        return response;
    }


    /**
     * Get jsonobject from the given url
     *
     * @param url api endpoint
     * @return the json response
     */
    public static HttpResponse doJSONGet(String url, List<AbstractMap.SimpleEntry> headers) {

        // Same flow as doJSONPost but with a GET and no body; success gives a parsed JSONObject.
        OkHttpClient client = createClient();
        HttpResponse response;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.get();
            if (headers != null) {
                for(AbstractMap.SimpleEntry header : headers) {
                    requestBuilder.addHeader(header.getKey().toString(), header.getValue().toString());
                }
            }
            Request request = requestBuilder.build();
            Response responseOK = client.newCall(request).execute();

            response = new HttpResponse();
            response.setStatusCode(responseOK.code());
            if (responseOK.isSuccessful()) {
                response.setJSONObject(new JSONObject(responseOK.body().string()));
            } else {
                Log.d(TAG, "response unsuccessful");
                responseOK.body().close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error doing post " + ex.toString());
            response = new HttpResponse();
            response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        return response;
    }

    /**
     * Do delete request to the given url
     *
     * @param url api endpoint
     * @return the http response
     */
    public static HttpResponse doDelete(String url, List<AbstractMap.SimpleEntry> headers) {
        OkHttpClient client = createClient();
        HttpResponse response;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            // Unlike the other methods, the result is not checked with isSuccessful; the caller
            // only sees the status code.
            requestBuilder.delete();
            if (headers != null) {
                for(AbstractMap.SimpleEntry header : headers) {
                    requestBuilder.addHeader(header.getKey().toString(), header.getValue().toString());
                }
            }
            Request request = requestBuilder.build();
            Response responseOK = client.newCall(request).execute();

            response = new HttpResponse();
            response.setStatusCode(responseOK.code());
            // The body is closed at once because nothing from it is returned.
            responseOK.body().close();
        } catch (Exception ex) {
            Log.e(TAG, "Error doing delete " + ex.toString());
            response = new HttpResponse();
            response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        return response;
    }

    /**
     * Do put request to the given url
     *
     * @param url api endpoint
     * @return the http response
     */
    public static HttpResponse doPut(String url, List<AbstractMap.SimpleEntry> headers) {
        OkHttpClient client = createClient();
        HttpResponse response;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            // put() needs a body object, so an empty one with no media type is passed.
            requestBuilder.put(RequestBody.create(null, new byte[0]));
            if (headers != null) {
                for(AbstractMap.SimpleEntry header : headers) {
                    requestBuilder.addHeader(header.getKey().toString(), header.getValue().toString());
                }
            }
            Request request = requestBuilder.build();
            Response responseOK = client.newCall(request).execute();

            response = new HttpResponse();
            response.setStatusCode(responseOK.code());
            responseOK.body().close();
        } catch (Exception ex) {
            Log.e(TAG, "Error doing put " + ex.toString());
            response = new HttpResponse();
            response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        return response;
    }

    public static HttpResponse getInputStream(String url, JSONObject json){
        OkHttpClient client = createClient();
        // Created before the try block, so the catch writes the 500 into this same object.
        HttpResponse response = new HttpResponse();
        try {
            RequestBody body = RequestBody.create(JSON, json.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Response responseOK = client.newCall(request).execute();
            response.setStatusCode(responseOK.code());
            // On success the body is not closed here: its stream goes to the caller inside
            // InputStreamResponse.
            if(responseOK.isSuccessful()) {
                InputStreamResponse rp = new InputStreamResponse();
                rp.contentLength = responseOK.body().contentLength();
                rp.mInputStream = responseOK.body().byteStream();
                response.setInputSteamResponse(rp);
            }else{
                Log.d(TAG, "response unsuccessful");
                // On failure nothing is handed out, so the body is closed here.
                responseOK.body().close();
            }
        }catch (Exception ex){
            Log.e(TAG, "Error doing post "+ex.toString());
            response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        return response;
    }

    /**
     * Method to download an image in a memory efficient way and returns an http response
     * @param imageUrl  the url of the remote image
     * @return http response
     */
    public static HttpResponse fetchImageMemoryEfficient(String imageUrl) {
        HttpResponse response;
        // Target size in pixels for both width and height, passed to calculateInSampleSize.
        final int MAX_IMAGE_SIZE = 1024;
        try{
            OkHttpClient client = createClient();
            Request request = new Request.Builder()
                    .get()
                    .url(imageUrl)
                    .build();

            Response responseOK = client.newCall(request).execute();
            response = new HttpResponse();
            response.setStatusCode(responseOK.code());
            if(responseOK.isSuccessful()){
                InputStream temp = responseOK.body().byteStream();
                BufferedInputStream bis = new BufferedInputStream(temp);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                //First decode with inJustDecodeBounds=true to check dimensions
                options.inJustDecodeBounds = true;

                // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves the
                // memory of the decoded bitmap.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                // With inJustDecodeBounds set, this returns no bitmap and only fills
                // options.outWidth and options.outHeight.
                BitmapFactory.decodeStream(bis, null, options);

                //Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);

                //Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // The first stream was used up reading the size, so the image is fetched again.
                // This relies on the server returning the same image both times.
                final Request secondRequest = new Request.Builder()
                        .get()
                        .url(imageUrl)
                        .build();

                final Response secondResponseOK = client.newCall(secondRequest).execute();
                bis = new BufferedInputStream(secondResponseOK.body().byteStream());
                // decodeStream returns null if the data can't be decoded; that null is stored as
                // the bitmap and the status stays the HTTP code.
                Bitmap bitmap = BitmapFactory.decodeStream(bis, null, options);
                response.setBitMap(bitmap);
                secondResponseOK.body().close();
            }
            // The first body is closed only after the second pass finishes, and also on the
            // unsuccessful path.
            responseOK.body().close();
        }catch(Exception ex){
            Log.e(TAG, "error fetching image "+ex.toString());
            response = new HttpResponse();
            response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        return response;
    }

    /**
     * Method to download an image in a memory efficient way and returns an http response
     * @param imageUrl  the url of the remote image
     * @return http response
     */
    public static HttpResponse fetchImageMemoryEfficientV2(String imageUrl, JSONObject json) {
        // Same two-pass decode as fetchImageMemoryEfficient, but each fetch is a POST carrying the
        // JSON body.
        HttpResponse response;
        final int MAX_IMAGE_SIZE = 1024;
        try{
            OkHttpClient client = createClient();
            RequestBody body = RequestBody.create(JSON, json.toString());
            Request request = new Request.Builder()
                    .url(imageUrl)
                    .post(body)
                    .build();

            Response responseOK = client.newCall(request).execute();
            response = new HttpResponse();
            response.setStatusCode(responseOK.code());
            if(responseOK.isSuccessful()){
                InputStream temp = responseOK.body().byteStream();
                BufferedInputStream bis = new BufferedInputStream(temp);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                //First decode with inJustDecodeBounds=true to check dimensions
                options.inJustDecodeBounds = true;

                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                BitmapFactory.decodeStream(bis, null, options);

                //Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);

                //Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // The same RequestBody object is sent again in the second POST so the server gets
                // identical input.
                final Request secondRequest = new Request.Builder()
                        .url(imageUrl)
                        .post(body)
                        .build();

                final Response secondResponseOK = client.newCall(secondRequest).execute();
                bis = new BufferedInputStream(secondResponseOK.body().byteStream());
                Bitmap bitmap = BitmapFactory.decodeStream(bis, null, options);
                response.setBitMap(bitmap);
                secondResponseOK.body().close();
            }
            responseOK.body().close();
        }catch(Exception ex){
            Log.e(TAG, "error fetching image "+ex.toString());
            response = new HttpResponse();
            response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        return response;
    }

    /**
     * Picks a power-of-two downscale factor for BitmapFactory from the size read in the first
     * pass. Example: 4000x3000 with 1024 limits gives halves 2000 and 1500; at 1 both exceed 1024,
     * so it becomes 2; at 2, 1500/2=750 fails, so it returns 2 and decodes at 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        //Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Both sides must stay above the limit to keep halving. For 3000x1000 the half-height 500
        // is already below 1024, so the factor stays 1 even though the width is large.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // half height and half width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
