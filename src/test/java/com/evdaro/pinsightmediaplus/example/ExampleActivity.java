/*
 * Builds a screen whose only content is one ad view, sets the view's space, size and keywords plus
 * a manager-wide parameter, then asks for one ad.
 */
package com.evdaro.pinsightmediaplus.example;

import android.app.Activity;
import android.os.Bundle;

import com.evdaro.pinsightmediaplus.PsmAdManager;
import com.evdaro.pinsightmediaplus.PsmAdUnitSize;
import com.evdaro.pinsightmediaplus.PsmAdView;

/** The library's example: an app's screen that shows one ad. */
public class ExampleActivity extends Activity {

	/**
	 * Left package-private so the runner can reach the view.
	 */
	PsmAdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adView = new PsmAdView(this);
		setContentView(adView);

		adView.setAdSpaceId("10831");
		adView.setAdUnitSize(PsmAdUnitSize.MMA_6_1);
		adView.setKeywords(new String[] {"sports", "news"});
		PsmAdManager.getInstance().putCustomParameter("carrier", "example");
		PsmAdManager.getInstance().refreshAd(adView);
	}
}
