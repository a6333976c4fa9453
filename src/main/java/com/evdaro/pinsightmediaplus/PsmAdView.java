/*
 * A WebView that acts as one ad slot. Each constructor registers it with the shared PsmAdManager,
 * whose timer refreshes it while it is shown. It holds the ad-space settings, keywords and custom
 * parameters that the manager turns into a request URL. The manager records the HTTP status and
 * X-Ad-Status header here, and the fetched HTML comes back through setAdContent.
 */
package com.evdaro.pinsightmediaplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Hashtable;

public class PsmAdView extends WebView implements IPsmAd {
	
	private Activity _parent;
	
	/**
	 * Stays 0 until the request task records a response code.
	 */
	private int _lastHttpStatus;
	private String _lastAmobeeStatus;

	// Ad Space Variables
	private String _adSpaceID = "";
	/**
	 * An empty format or size leaves that parameter out of the request URL.
	 */
	private String _adSpaceFormat = "";
	private String _adUnitSize = "";

	private Hashtable<String, String> _customParameters = new Hashtable<String, String>();
	
	/**
	 * These start empty so the URL builder can read their length; each entry gets a trailing '|',
	 * so {"a","b"} is sent as a|b|.
	 */
	private String[] _adKeywords = {};
	private String[] _adNegativeKeywords = {};
	
	public PsmAdView(Context context) {
		super(context);
		init();
	}

	public PsmAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


	public PsmAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
	
	private void init() {
		
		// Skip setup in layout editor previews.
		if (isInEditMode()) {
			return;
		}

		// Registering puts the view into every timer refresh. On first use it also creates the
		// manager, which loads the properties and starts the timer.
		PsmAdManager.getInstance().register(this);
		
		WebSettings webSettings = this.getSettings();
        webSettings.setSupportZoom(false);
        
        setWebViewClient(new WebViewClient() {
            // Opens any link tapped in the ad in an external activity, and returns true so the
            // WebView does not load the link itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                Context host = view.getContext();
                host.startActivity(i);
                return true;
              }
        });
        
	}
	
	public Activity getParentActivity() {
		
		if (_parent != null) {
			return _parent;
		}
		
		// The view's own context is the activity it was created with; any other context throws
		// ClassCastException.
		_parent = (Activity) getContext();

		return _parent;
	}

	public String getLastAmobeeStatus() {
		return _lastAmobeeStatus;
	}

	public void setLastAmobeeStatus(String status) {
		_lastAmobeeStatus = status;
	}

	public String getLastHttpStatus() {
		return String.valueOf(_lastHttpStatus);
	}

	public void setLastHttpStatus(int status) {
		_lastHttpStatus = status;
	}

	public void setAdContent(final String content) {
		
		// Posting through the parent activity keeps loadData on the UI thread, whichever thread
		// calls this.
		getParentActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				loadData(content, "text/html; charset=UTF-8", null);				
			}
		});
	}
	
	public String getAdSpaceId() {
		return _adSpaceID;
	}

	public void setAdSpaceId(String adSpaceId ) {
		_adSpaceID = adSpaceId;
	}

	public String getAdSpaceFormat() {
		return _adSpaceFormat;
	}

	public void setAdSpaceFormat(String format) {
		// Passing WML throws. Only the lowercase strings "xml" and "xhtml" are stored, and any
		// other value, UNDEFINED (null) too, leaves the format unchanged.
		if (PsmAdFormat.WML.equals(format)) {
			throw new UnsupportedOperationException();
		}
		else if ("xml".equals(format) || "xhtml".equals(format)) {
			_adSpaceFormat = format;
		}
	}

	public String getAdUnitSize() {
		return _adUnitSize;
	}

	public void setAdUnitSize(String size) {
		// A null size throws NullPointerException; any other unsupported size keeps the previous
		// value.
		if (size.equals(PsmAdUnitSize.MMA_6_1) || size.equals(PsmAdUnitSize.MMA_4_1)) {
			_adUnitSize = size;
		}
	}

	public Hashtable<String, String> getCustomParameters() {
		return _customParameters;
	}
	
	public void putCustomParameter(String name, String value) {
		
		// The first value wins, so putting ("a","1") and then ("a","2") keeps 1; a null name or
		// value makes Hashtable throw.
		if (_customParameters.containsKey(name)) {
			return;
		}
		
		_customParameters.put(name,  value);
	}
	
	public String[] getKeywords() {
		return _adKeywords;
	}
	
	public void setKeywords(String[] keywords) {
		_adKeywords = keywords;
	}

	public String[] getNegativeKeywords() {
		return _adNegativeKeywords;
	}
	
	public void setNegativeKeywords(String[] keywords) {
		_adNegativeKeywords = keywords;
	}

}
