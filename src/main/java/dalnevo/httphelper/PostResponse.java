/*
 * Holds a success flag and the reply JSON for a post; both are set once in the constructor and
 * can't be changed afterwards.
 */
package dalnevo.httphelper;

import org.json.JSONObject;

/**
 * Object that handles the response of a post request
 */
public class PostResponse {

    private boolean mSuccess;
    private JSONObject mResponseObject;

    public PostResponse(boolean success, JSONObject responseObject){
        mSuccess = success;
        mResponseObject = responseObject;
    }

    public boolean succeeded(){
        return mSuccess;
    }

    public JSONObject getResponseObject(){
        return mResponseObject;
    }
}
