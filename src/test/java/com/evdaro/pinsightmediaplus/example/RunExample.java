/*
 * Starts the example activity and idles the main looper until the ad view's first load or 15 s. It
 * prints what the view shows and both recorded statuses, then fakes a tap on the first link in the
 * content and prints the intent that tap started.
 */
package com.evdaro.pinsightmediaplus.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the example with Robolectric as its Android host, against the ad server stand-in
 * (java stubs/AdServer.java): mvn -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws InterruptedException {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		ShadowWebView view = shadowOf(activity.adView);
		long deadline = System.currentTimeMillis() + 15000;
		while (view.getLastLoadData() == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Null here means no load arrived before the deadline.
		String content = view.getLastLoadData() == null ? null : view.getLastLoadData().data;
		System.out.println("The ad view shows: " + content);
		System.out.println("Last HTTP status: " + activity.adView.getLastHttpStatus()
				+ ", ad server status: " + activity.adView.getLastAmobeeStatus());

		if (content != null && content.contains("href=\"")) {
			// Adding 6 skips the six characters of href=" to reach the link's first character.
			int start = content.indexOf("href=\"") + 6;
			// The link ends at the next quote. Ampersands escaped in the HTML attribute are turned
			// back so the URL matches the one the server built.
			String link = content.substring(start, content.indexOf('"', start)).replace("&amp;", "&");
			view.getWebViewClient().shouldOverrideUrlLoading(activity.adView, link);
			System.out.println("Tapping the ad's link started: " + shadowOf(activity).getNextStartedActivity());
		}
	}
}
