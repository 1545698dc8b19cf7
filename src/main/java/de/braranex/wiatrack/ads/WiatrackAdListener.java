package de.braranex.wiatrack.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

/**
 * Listener for banner ad events; every callback only writes a debug line under the shared
 * "Wiatrack" tag and does nothing else.
 */
public class WiatrackAdListener extends AdListener {

    private static final String TAG = "Wiatrack";
    private Context mContext = null;
    
    /**
     * Creates a WiatrackAdListener object that logs ad events.
     * 
     * @param context The activity displaying the banner ad.
     */
    public WiatrackAdListener(Context context) {
        // The context is stored but not read by any callback here.
        mContext = context;
    }
    
    /**
     * Called when an ad is received from the server, and before any other actions take place. 
     */
    @Override
    public void onAdLoaded() {
    	Log.d(TAG, "onAdLoaded()");
    }

    /**
     * Called when an ad request fails. The error code is passed to this method.
     * 
     * @param errorCode An integer error code from 0 to 3. See AdRequest for a description of the error codes.
     */
    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Codes outside 0 to 3 leave the reason empty, so the log reads "onAdFailedToLoad()" and
        // the numeric code is lost.
        String errorReason = "";
        switch(errorCode) {
            case 0:
                errorReason = "Internal error";
                break;
            case 1:
                errorReason = "Invalid request";
                break;
            case 2:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        Log.d(TAG, String.format("onAdFailedToLoad(%s)", errorReason));
    }

    /**
     * Called when an ad opens an overlay that covers the screen.
     */
    @Override
    public void onAdOpened() {
    	Log.d(TAG, "onAdOpened()");
    }

    /**
     * Called when an ad is clicked and going to start a new Activity that will leave the application
     * (e.g. breaking out to the Browser or Maps application).
     */
    @Override
    public void onAdLeftApplication() {
    	Log.d(TAG, "onAdLeftApplication()");
    }

    /**
     * Called when the user returns to the application after an ad has opened an overlay 
     * that covered the screen.
     */
    @Override
    public void onAdClosed() {
    	Log.d(TAG, "onAdClosed()");
    }
}
