/*
 * Specializes the background tracking service for the Pro edition. It builds the PendingIntents
 * that notifications use to open the tracking screen or the message list, and it fixes the
 * protocol to the Pro IPS protocol. It can also send a statistics GET request to a Piwik endpoint,
 * built from fixed values plus the default locale, the display resolution and a random number. The
 * outcome of that request goes to the application log, or to a printed stack trace on an I/O
 * error. Lifecycle and preference callbacks defer to the base service.
 */
package de.braranex.wiatrack.pro.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.protocol.BravaroIPSProtocolPro;
import de.braranex.wiatrack.bravaro.service.BravaroBackgroundService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class WiatrackProTrackingService
    extends BravaroBackgroundService
    implements SharedPreferences.OnSharedPreferenceChangeListener
{

    @Override
    protected PendingIntent makeTrackingActivityPendingIntent() {
        // Open tracking activity on clicking notification
        return PendingIntent.getActivity(this, 0, new Intent(this, ((WiatrackApplication)getApplication()).getTrackingActivityClass()), 0);
    }
    
    @Override
    protected PendingIntent makeMessagesActivityPendingIntent() {
        WiatrackApplication app = ((WiatrackApplication)getApplication());
        Intent intent = new Intent(this, app.getMessagesActivityClass());
        // The extra names the fragment to show, and TMActivity below reads this key in
        // onNewIntent. FLAG_UPDATE_CURRENT replaces the extras of an already existing matching
        // PendingIntent, so the newest extra is the one delivered.
        intent.putExtra(OPEN_FRAGMENT, FRAGMENT_MESSAGELIST);
        // SINGLE_TOP plus CLEAR_TOP reuses a running instance at the top of the task and delivers
        // the intent to its onNewIntent instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    @Override
    public void initializeProtocol()
    {
        // The protocol setting is fixed to the Pro protocol here and is paired with the Pro IPS
        // protocol instance on the next line.
        protocolSetting = SettingsActivity.PROTOCOL_WIATRACK_PRO;
        protocol = new BravaroIPSProtocolPro(app);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
	/**
	 * Runnable wrapper around sendRequestToPiwik, so the blocking request can be handed to a
	 * Thread or executor. On Android, network I/O on the main thread throws
	 * NetworkOnMainThreadException.
	 */
	class PiwikRequester implements Runnable {
		@Override
		public void run() {
			sendRequestToPiwik();
		}
	}
	/**
	 * Builds ten name=value query pairs, URL-encodes each value and sends them with a GET. It
	 * blocks until the response code arrives, then logs whether the server answered 200.
	 */
	private void sendRequestToPiwik() {
	    try {
	    	String User_Agent = "Mozilla/5.0 (Linux; U; Android 4.1; ru-ru; ADR6300 Build/ERE27) TrackerAgent/530.17";
	    	String charset = "UTF-8";

	        String locale = Locale.getDefault().toString();	
	        String imei = "123456789000003";
	    	
	    	  String idsite_pn = "idsite";
	    	  String rec_pn = "rec";
	    	  String url_pn = "url";
	    	  String action_name_pn = "action_name";
	    	  String _id_pn = "_id";
	    	  String res_pn = "res";
	    	  String _cvar_pn = "_cvar";
	    	  String apiv_pn = "apiv";
	    	  String rand_pn = "rand";
	    	  String _idvc_pn = "_idvc";
	    	  
	    	  String idsite_pv = "10";
	    	  String rec_pv = "1";
	    	  String url_pv = "http://app.example/tracking/servicestart";
	    	  String action_name_pv = "servicestart";
	    	  // Appending "0" to the 15-digit imei gives a 16-character visitor id.
	    	  String _id_pv = imei+"0";
	    	  // Format is width then height, e.g. "720x1280" on a portrait 720x1280 screen.
	    	  String res_pv = getDisplayResolution();
	    	  String _cvar_pv = "{\"1\":[\"IMEI\",\""+imei+"\"], \"2\":[\"Locale\",\""+locale+"\"]}";
	    	  String apiv_pv = "1";
	    	  // Math.random() lies in [0, 1), so the cast yields 0 to 99999; 0.4217 gives 42170.
	    	  String rand_pv = ""+(int)(Math.random()*100000);
	    	  String _idvc_pv = "1";

	    	  // Only values are encoded, not names. The url value becomes
	    	  // http%3A%2F%2Fapp.example%2Ftracking%2Fservicestart, and the braces and quotes of
	    	  // the _cvar JSON are percent-escaped too.
	    	  String msg = String.format(idsite_pn+"=%s"+"&"+rec_pn+"=%s"+"&"+url_pn+"=%s"+"&"+action_name_pn+"=%s"+"&"+_id_pn+"=%s"+"&"+res_pn+"=%s"+"&"+_cvar_pn+"=%s"+"&"+apiv_pn+"=%s"+"&"+rand_pn+"=%s"+"&"+_idvc_pn+"=%s"
	    			  , URLEncoder.encode(idsite_pv, charset)
	    			  , URLEncoder.encode(rec_pv, charset)
	    			  , URLEncoder.encode(url_pv, charset)
	    			  , URLEncoder.encode(action_name_pv, charset)
	    			  , URLEncoder.encode(_id_pv, charset)
	    			  , URLEncoder.encode(res_pv, charset)
	    			  , URLEncoder.encode(_cvar_pv, charset)
	    			  , URLEncoder.encode(apiv_pv, charset)
	    			  , URLEncoder.encode(rand_pv, charset)
	    			  , URLEncoder.encode(_idvc_pv, charset) );
	    	  
	    	  
	    	  URL url = new URL("http://stats.example/piwik.php?" + msg);
	    	  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    	  
	    	  conn.setRequestMethod("GET");
	    	  conn.setUseCaches(false);
	    	  conn.setRequestProperty("Accept-Charset", charset);
	    	  conn.setRequestProperty("User-Agent", User_Agent);
	    	  

	    	  // getResponseCode sends the request if it hasn't been sent yet and waits for the
	    	  // reply; connection failures surface here as IOException.
	    	  int responseCode = conn.getResponseCode();

	    	  if (responseCode != HttpURLConnection.HTTP_OK){
	              app.writeToLog(conn.getResponseMessage());
	    	  } else {
	              app.writeToLog("Piwik response: OK");
	    	  }
	    	  conn.disconnect();
	    	  
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
    /**
     * Reads the default display through the application's WindowManager. Width and height follow
     * the current orientation, so a 720x1280 screen held in landscape reports 1280x720.
     */
    private String getDisplayResolution() {    	
    	DisplayMetrics dm = new DisplayMetrics();
    	WindowManager wm = (WindowManager) app.getSystemService(WINDOW_SERVICE);
    	wm.getDefaultDisplay().getMetrics(dm);     
    	int height = dm.heightPixels;
    	int width = dm.widthPixels;
		return width + "x" + height;
	}
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp,
                                          String key)
    {
        super.onSharedPreferenceChanged(sp, key);
        if ("CameraTakePicturesAutomatically".equals(key)) {
        }
    }

}
