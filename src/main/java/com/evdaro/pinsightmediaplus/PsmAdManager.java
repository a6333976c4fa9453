package com.evdaro.pinsightmediaplus;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide singleton. It holds the registered ad views and shared request parameters, and runs
 * one timer that refreshes every shown view.
 */
public class PsmAdManager {

	private static PsmAdManager _instance;
	private static boolean _initComplete = false;
	
	private CopyOnWriteArrayList<PsmAdView> _adViews = new CopyOnWriteArrayList<PsmAdView>();
	
	// custom parameters against which filtering should take place
	private Hashtable<String, String> _customParameters = new Hashtable<String, String>();

	// milliseconds
	private int FIRST_REFRESH_DELAY = 100;
	
	//defaults
	private String DEFAULT_AD_SPACE_ID = "10831";

	private String SDK_VERSION = "0.9.6";
	
	private Timer _timer;
	private TimerTask _timerTask;
	
	private String _latitude = "";
	private String _longitude = "";
	
	private static final String TAG = "AdManager";
	
	/**
	 * Handler for timer setup/management
	 */
	private class AdTimer extends AsyncTask<String, Integer, String> {
		/**
		 * Cancels any existing timer before scheduling a new one, so repeated setTimer calls never
		 * leave two timers firing.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
				
				if (_timer != null) {
					_timer.cancel();
				}
				
				_timer = new Timer();
				_timerTask = new TimerTask() {

					@Override
					public void run() {
						Log.i(TAG, "Run");
						refreshAllAds();
					}
					
				};
				
				// With AD_REFRESH_TIME=30, the first refresh runs after 100 ms and then every
				// 30000 ms. A missing or non-numeric value throws and is printed here, leaving
				// no timer.
				_timer.schedule(_timerTask, FIRST_REFRESH_DELAY, getRefreshInterval() * 1000);
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Fetches one ad off the UI thread, then hands the body to the view in onPostExecute. Any
	 * failure yields "".
	 */
	class GrabAd extends AsyncTask<IPsmAd, Void, String> {

		private IPsmAd _adView;

		@Override
		protected String doInBackground(IPsmAd... adViews) {
			// Only the first argument is used; the field is kept because buildURL reads it.
			_adView = adViews[0];
			return loadAd();
		}

		@Override
		protected void onPostExecute(final String content)
		{
			Log.d(TAG, "***HTTP CONTENT to setAdContent(): " + content);
			_adView.setAdContent(content);
		}
		
	    public String loadAd() {
	        HttpURLConnection urlConnection = null;
	        String result = "";
	        // The timeouts are stored in seconds and converted to milliseconds below. A missing
	        // property throws NumberFormatException before the try block.
	        int timeoutConnection = Integer.parseInt(P.get("CONNECTION_TIMEOUT"));
	        int timeoutSocket = Integer.parseInt(P.get("REQUEST_TIMEOUT"));
	        try {
	            URL url = new URL(buildURL());
	            Log.d(TAG, "URL: " + url.toString());
	            urlConnection = (HttpURLConnection) url.openConnection();

	            // Set the timeout in milliseconds until a connection is established.
	            urlConnection.setConnectTimeout(timeoutConnection * 1000);

	            // Set the socket timeout in milliseconds.
	            // Is the timeout for waiting for data. A timeout value of zero is interpreted as an infinite timeout.
	            urlConnection.setReadTimeout(timeoutSocket * 1000);

	            if (P.get("USER_AGENT") != null) {
	                urlConnection.setRequestProperty("User-Agent", P.get("USER_AGENT"));
	            }

	            // Recorded before getInputStream, which throws for a 4xx or 5xx answer.
	            ((PsmAdView)_adView).setLastHttpStatus(urlConnection.getResponseCode());
	            ((PsmAdView)_adView).setLastAmobeeStatus(urlConnection.getHeaderField("X-Ad-Status"));
	            
	            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

	            Log.d(TAG, "***HTTP RESPONSE CODE: " + urlConnection.getResponseCode());
	            Log.d(TAG, "***HTTP HEADERS:" + urlConnection.getHeaderFields().toString()); 

	            // Only a 200 response fills the result; any other status returns an empty string.
	            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	            	result = readStream(in);
	            }

	        }
	        catch (MalformedURLException e)
	        {
	            result = "";
	            e.printStackTrace();
	        }
	        catch (IOException e)
	        {
	            result = "";
	            e.printStackTrace();
	        }
	        finally
	        {
	            if (urlConnection != null)
	                urlConnection.disconnect();
	        }
	        return result;
	    }
	    
	    /**
	     * Builds the query in a fixed order: n, format, TS, f/rt, view parameters, manager
	     * parameters, keywords, nkeywords, lat/long, PSM_VERSION. Keys are not deduplicated, so a
	     * name in both tables is sent twice.
	     */
	    public String buildURL() {
	    	Hashtable<String, String> adManagerCustomParameters = getInstance().getCustomParameters();
	    	Hashtable<String, String> adViewCustomParameters = _adView.getCustomParameters();
	    	
			String gatewayUrl = P.get("SERVER_URL");
			
			// build URL string
			if (_adView.getAdSpaceId().equals("")) {
				// This writes the default back into the view, so later requests keep this id.
				_adView.setAdSpaceId(DEFAULT_AD_SPACE_ID);
			}
			
			String query = "?" + addParam("n", _adView.getAdSpaceId());

			if (_adView.getAdSpaceFormat().length() != 0) {
				query += addParam("format", _adView.getAdSpaceFormat());
			}

			// pull test response on TEST servers
			if (P.get("PRODUCTION_MODE").equals("false")) {
				// Added raw because it has a constant value that needs no encoding.
				query += "&TS=1";
			}
			
			// add banner display parameters when an ad unit size is set
			if (_adView.getAdUnitSize().length() != 0) {
				query += addParam("f", "MobileBanner");
				query += addParam("rt", _adView.getAdUnitSize());
			}
			
			// add any custom attributes
			if (adViewCustomParameters.size() > 0) {
				Enumeration<String> e = adViewCustomParameters.keys();
				while (e.hasMoreElements()) {
					String key = e.nextElement();
					String value = adViewCustomParameters.get(key); 
					query += addParam(key, value);
				}
			}
			
			if (adManagerCustomParameters.size() > 0) {
				Enumeration<String> e = adManagerCustomParameters.keys();
				while (e.hasMoreElements()) {
					String key = e.nextElement();
					// Hashtable rejects null values, so this check never fails for entries stored
					// through put.
					if (adManagerCustomParameters.get(key) != null) {
						query += addParam(key, adManagerCustomParameters.get(key));
					}
				}		
			}

			//add keyword values
			if (_adView.getKeywords().length > 0) {
				// Each keyword gets a trailing separator, e.g. {"a","b"} becomes "a|b|" before
				// encoding.
				String keywords = "";
				for (int cnt = 0; cnt < _adView.getKeywords().length; cnt++) {
					keywords += _adView.getKeywords()[cnt] + "|";
				}
				query += addParam("keywords", keywords);
			}
			
			//add negative keyword values
			if (_adView.getNegativeKeywords().length > 0) {
				String nKeywords = "";
				for (int cnt = 0; cnt < _adView.getNegativeKeywords().length; cnt++) {
					nKeywords += _adView.getNegativeKeywords()[cnt] + "|";
				}
				query += addParam("nkeywords", nKeywords);
			}
			
            // Location is sent only when both coordinates have been set through setLocation.
            if (getLatitude().length() != 0 && getLongitude().length() != 0) {
				query += addParam("lat", PsmAdManager.this.getLatitude());
				query += addParam("long", PsmAdManager.this.getLongitude());            	
            }
            
			query += addParam("PSM_VERSION", SDK_VERSION);
			
			return gatewayUrl + query;
	    }
	    
	    private Location getLocationForTesting() {
	        Activity activity = ((PsmAdView)_adView).getParentActivity();
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            return lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	    }

	    /**
	     * URL-encodes only the value; the key is appended as given. A null value throws
	     * NullPointerException.
	     */
	    private String addParam(String keyword, String value) {
			String encodedValue;
			try {
				encodedValue = URLEncoder.encode(value, "utf-8");
				return "&" + keyword + "=" + encodedValue;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return "";
		}
	    
	    /**
	     * Reads char by char, decoding the body as UTF-8.
	     */
	    private String readStream(InputStream is) {
	    	StringWriter writer = new StringWriter();
	    	
	    	try {
	    		Reader reader = new InputStreamReader(is, "UTF-8");
	    		int data = reader.read();
	    	    while(data != -1){
	    	        writer.append((char) data);
	    	        data = reader.read();
	    	    }
	    	  is.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    	
	    	return writer.toString();
	    }
	}

	
	/**
	 * The first call loads properties and starts the refresh timer. There is no synchronization,
	 * so concurrent first calls could each create an instance.
	 */
	public static PsmAdManager getInstance() {
		if (_instance == null) {
			_instance = new PsmAdManager();
			
			//*** This is where application properties file name override goes.  (Need to investigate best way to access from context)
			String appPropsFileName = "psm_override.properties";
		
			_instance.init(null, appPropsFileName);

			_initComplete = true;
		}
		
		return _instance;
	}
	
	private void init(Activity context, String fileName) {	
		
		P.loadSdkProps(fileName);	
		
		setTimer();
	}
	

	/**
	 * Sets/resets timer
	 */
	private void setTimer() {
		new AdTimer().execute("");
	}
	
	public void register(IPsmAd adView) {
		// The cast throws ClassCastException for IPsmAd implementations other than PsmAdView.
		_adViews.add((PsmAdView)adView);
	}
	
	public void unregister(IPsmAd adView) {
		_adViews.remove(adView);
	}
	
	public void refreshAd(PsmAdView adView) {
		Log.d(TAG, "refreshAd()");
		new GrabAd().execute(adView);
	}
	
	/**
	 * Skips views that are not currently shown. It runs on the timer thread over a snapshot of the
	 * list, so register and unregister may change the list meanwhile.
	 */
	public void refreshAllAds() {
		Iterator<PsmAdView> iter = _adViews.iterator();
		while (iter.hasNext()) {
			PsmAdView adView = iter.next();
			
			if (adView.isShown()) {
				refreshAd(adView);
			}
		}
	}
	
	public int getRefreshInterval() {
		// Parsed as a long, then narrowed to int for the scheduling period.
		return (int)Long.parseLong(P.get("AD_REFRESH_TIME"));
	}

	// refresh ads every n seconds
	public void setRefreshInterval(int seconds) {
		P.set("AD_REFRESH_TIME", String.valueOf(seconds));
		setTimer();
	}

	public void setProductionMode(boolean productionMode) {
		if (productionMode) {
			P.set("PRODUCTION_MODE", "true");
		}
		else {
			P.set("PRODUCTION_MODE", "false");
		}
	}
	
	// number of seconds before giving up on socket read operations
	public void setRequestTimeout(long timeout) {
		P.set("REQUEST_TIMEOUT", String.valueOf(timeout));
	}
	
	// sets the number of seconds after which creating a connection times out
	public void setConnectionTimeout(long timeout) {
		P.set("CONNECTION_TIMEOUT", String.valueOf(timeout));
	}

	public void setServerURL(String url) {
		P.set("SERVER_URL", url);		
	}
	
	public void setUserAgent(String userAgent) {
		P.set("USER_AGENT", userAgent);
	}
	
	public Hashtable<String, String> getCustomParameters() {
		return _customParameters;
	}
	
	/**
	 * 	Collect custom parameters that the ad server will use for filtering/targeting.  
	 * 	If this is called more than once with the same name, later values are ignored.
	 */
	public void putCustomParameter(String name, String value) {
		
		if (_customParameters.containsKey(name)) {
			return;
		}
		
		_customParameters.put(name,  value);
	}
	
	public String getLatitude() {
		return _latitude;
	}
	
	public String getLongitude() {
		return _longitude;
	}
	
	// Sets lat/lon values
	public void setLocation(Location location) {
		// A null location leaves the previous coordinates unchanged.
		if (location != null) {
			_latitude = Double.toString(location.getLatitude());
			_longitude = Double.toString(location.getLongitude());
		}
	}
	
}
