/*
 * Static shortcuts over HttpHelper that add the session's Authorization header where a call needs
 * one. Authenticated calls build a one-entry header list holding the auth key as given, then
 * delegate to HttpHelper. doJSONPost sends no headers, and the image and file fetchers pass their
 * JSON body straight through. Each method returns HttpHelper's HttpResponse unchanged.
 */
package dalnevo.twentyfourcoms.library;

import dalnevo.httphelper.HttpHelper;
import dalnevo.httphelper.HttpResponse;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HttpWrapper {

    public static HttpResponse doJSONPost(String url, JSONObject json) {
        // Passes null headers, so no Authorization header is sent.
        return HttpHelper.doJSONPost(url, null, json);
    }

    public static HttpResponse doJSONPostSessionKey(String url, JSONObject json, String authKey) {
        // The key becomes the whole header value with no prefix added, so callers must pass it in
        // the exact form the server expects.
        List<AbstractMap.SimpleEntry> headers = new ArrayList<>(1);
        headers.add(0, new AbstractMap.SimpleEntry("Authorization", authKey));
        return HttpHelper.doJSONPost(url, headers, json);
    }

    public static HttpResponse doEmptyPost(String url, String authKey) {
        List<AbstractMap.SimpleEntry> headers = new ArrayList<>(1);
        headers.add(0, new AbstractMap.SimpleEntry("Authorization", authKey));
        return HttpHelper.doEmptyPost(url, headers);
    }

    public static HttpResponse doJSONGet(String url, String authKey) {
        List<AbstractMap.SimpleEntry> headers = new ArrayList<>(1);
        headers.add(0, new AbstractMap.SimpleEntry("Authorization", authKey));
        return HttpHelper.doJSONGet(url, headers);
    }

    public static HttpResponse doDelete(String url, String authKey) {
        List<AbstractMap.SimpleEntry> headers = new ArrayList<>(1);
        headers.add(0, new AbstractMap.SimpleEntry("Authorization", authKey));
        return HttpHelper.doDelete(url, headers);
    }

    public static HttpResponse doPut(String url, String authKey) {
        List<AbstractMap.SimpleEntry> headers = new ArrayList<>(1);
        headers.add(0, new AbstractMap.SimpleEntry("Authorization", authKey));
        return HttpHelper.doPut(url, headers);
    }

    /**
     * The URL-only fetch goes to the memory-efficient helper; the JSON overload below goes to its
     * V2 variant together with the request body.
     */
    public static HttpResponse fetchImage(String url) {
        return HttpHelper.fetchImageMemoryEfficient(url);
    }

    public static HttpResponse fetchImage(String url, JSONObject json) {
        return HttpHelper.fetchImageMemoryEfficientV2(url, json);
    }

    public static HttpResponse fetchFile(String url, JSONObject json) {
        return HttpHelper.getInputStream(url, json);
    }
}
