/*
 * Contract for one ad slot: the ad-space settings, keywords and custom parameters that
 * PsmAdManager reads to build a request URL, plus setAdContent, which receives the fetched markup.
 */
package com.evdaro.pinsightmediaplus;

import java.util.Hashtable;

public interface IPsmAd {
	
	public String getAdSpaceId();
	public void setAdSpaceId(String id);
	
	public String getAdSpaceFormat();
	public void setAdSpaceFormat(String format);
	
	public String getAdUnitSize();
	public void setAdUnitSize(String size);

	public String[] getKeywords();
	public void setKeywords(String[] kwds);
	
	public String[] getNegativeKeywords();
	public void setNegativeKeywords(String[] kwds);
	
	public Hashtable<String, String> getCustomParameters();
	public void putCustomParameter(String name, String value);

	public void setAdContent(String data);	
	
}
