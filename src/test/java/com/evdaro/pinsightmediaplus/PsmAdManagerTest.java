/*
 * Tests the ad manager and its views against a local HTTP server. The server records each
 * request's query and User-Agent and answers with a fixed linked ad, and each test can set the
 * answer's status and delay. Helpers register views for cleanup, pick out requests by their
 * leading ad space parameter, and poll until requests arrive or a view loads new content. The
 * tests cover which views get refreshed, the request query, how answers and failures are shown,
 * the refresh timer and taps on links.
 */
package com.evdaro.pinsightmediaplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The manager and its views keep their static state from test to test, so each test uses its own
 * ad space ids, sets the server URL and unregisters its views at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class PsmAdManagerTest {

	private HttpServer server;
	/**
	 * Server threads append to these lists while the test thread reads them, so both lists are
	 * copy-on-write.
	 */
	private final List<String> queries = new CopyOnWriteArrayList<String>();
	private final List<String> userAgents = new CopyOnWriteArrayList<String>();
	private final List<PsmAdView> views = new ArrayList<PsmAdView>();
	/**
	 * These are read on server threads. JUnit makes a fresh instance for each test, so they start
	 * again at 200 and no delay, while manager settings carry over from test to test.
	 */
	private volatile int status = 200;
	private volatile int delayMillis = 0;
	private PsmAdManager manager;
	private Activity activity;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the server URL is set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool lets a delayed answer run beside other requests instead of holding them up.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
			}
			byte[] body = "<a href=\"http://ads.test/1\">ad</a>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("X-Ad-Status", "served");
			// The same body goes out with any status, so a 500 answer still carries ad markup.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		manager = PsmAdManager.getInstance();
		manager.setServerURL("http://127.0.0.1:" + server.getAddress().getPort() + "/ad");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		// Unregistering keeps later tests' refreshes and timers away from these views.
		for (PsmAdView view : views) {
			manager.unregister(view);
		}
		server.stop(0);
	}

	private PsmAdView view(String adSpaceId, boolean shown) {
		return view(new PsmAdView(activity), adSpaceId, shown);
	}

	private PsmAdView view(PsmAdView view, String adSpaceId, boolean shown) {
		view.setAdSpaceId(adSpaceId);
		views.add(view);
		if (shown) {
			activity.setContentView(view);
		}
		return view;
	}

	private List<String> requestsFor(String adSpaceId) {
		List<String> found = new ArrayList<String>();
		for (String query : queries) {
			// The trailing & stops an id from matching a longer one that starts with it, such as
			// timer against timer2. It relies on n being the query's first parameter.
			if (query.startsWith("&n=" + adSpaceId + "&")) {
				found.add(query);
			}
		}
		return found;
	}

	private void awaitRequests(String adSpaceId, int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for up to 10 s and then asserts, so a missing request fails with a
		// message instead of hanging.
		while (requestsFor(adSpaceId).size() < count && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue("requests for " + adSpaceId, requestsFor(adSpaceId).size() >= count);
	}

	/** Refreshes the view and runs the main looper until the request's answer is shown. */
	private String refresh(PsmAdView view) throws InterruptedException {
		ShadowWebView shadow = shadowOf(view);
		ShadowWebView.LoadData before = shadow.getLastLoadData();
		manager.refreshAd(view);
		long deadline = System.currentTimeMillis() + 10000;
		// A new load replaces the LoadData object, so comparing references detects it. Queued
		// main-thread work runs only when the looper is idled here.
		while (shadow.getLastLoadData() == before && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("ad shown", shadow.getLastLoadData() != before);
		return shadow.getLastLoadData().data;
	}

	@Test
	public void newViewRegistersAndOnlyShownViewsAreRefreshed() throws Exception {
		// Once both views are listed, this view's first isShown call adds a third one, and after
		// that the size check stays false, so the extra view is made only once.
		view(new PsmAdView(activity) {
			@Override
			public boolean isShown() {
				// A view made while the manager walks its list registers itself meanwhile.
				if (views.size() == 2) {
					view("late", false);
				}
				return false;
			}
		}, "hidden", false);
		view("shown", true);
		manager.refreshAllAds();
		awaitRequests("shown", 1);
		assertEquals(0, requestsFor("hidden").size());
	}

	@Test
	public void requestUrlCarriesSlotAndManagerSettings() throws Exception {
		PsmAdView view = view("", true);
		view.setAdSpaceFormat("xhtml");
		view.setAdSpaceFormat("html");
		view.setAdSpaceFormat(PsmAdFormat.UNDEFINED);
		assertThrows(UnsupportedOperationException.class, () -> view.setAdSpaceFormat(PsmAdFormat.WML));
		view.setAdUnitSize(PsmAdUnitSize.MMA_6_1);
		view.setAdUnitSize(PsmAdUnitSize.SQUARE_1_1);
		view.setKeywords(new String[] {"cars", "news"});
		view.setNegativeKeywords(new String[] {"games"});
		view.putCustomParameter("age", "30");
		view.putCustomParameter("age", "40");
		manager.putCustomParameter("carrier", "psm");
		manager.putCustomParameter("carrier", "other");
		Location location = new Location("test");
		location.setLatitude(1.5);
		location.setLongitude(-2.25);
		manager.setLocation(location);
		manager.setLocation(null);
		manager.setProductionMode(false);
		manager.setUserAgent("SomeApp/1.0");

		refresh(view);
		// The query keeps the first value given to each repeated setting: format xhtml, rt
		// MMA_6_1, age 30, carrier psm, and the location despite the later null. Each keyword is
		// followed by an encoded bar.
		String expected = "&n=10831&format=xhtml&TS=1&f=MobileBanner&rt=MMA_6_1&age=30&carrier=psm"
				+ "&keywords=cars%7Cnews%7C&nkeywords=games%7C&lat=1.5&long=-2.25&PSM_VERSION=0.9.6";
		assertEquals(expected, queries.get(queries.size() - 1));
		assertEquals("SomeApp/1.0", userAgents.get(userAgents.size() - 1));

		manager.setProductionMode(true);
		refresh(view);
		// Production mode is set back to false before the assert, so a failure still leaves test
		// mode for later tests.
		manager.setProductionMode(false);
		assertEquals(expected.replace("&TS=1", ""), queries.get(queries.size() - 1));
	}

	@Test
	public void refreshAdShowsTheBodyAndRecordsTheStatuses() throws Exception {
		final List<String> loads = new ArrayList<String>();
		PsmAdView view = view(new PsmAdView(activity) {
			@Override
			public void loadData(String data, String mimeType, String encoding) {
				loads.add(data);
				super.loadData(data, mimeType, encoding);
			}
		}, "ok", true);
		assertEquals("<a href=\"http://ads.test/1\">ad</a>", refresh(view));
		// One refresh must lead to exactly one loadData call.
		assertEquals(1, loads.size());
		assertEquals("200", view.getLastHttpStatus());
		assertEquals("served", view.getLastAmobeeStatus());
	}

	@Test
	public void errorAnswerOrTimeoutShowsEmptyContent() throws Exception {
		PsmAdView view = view("error", true);
		status = 500;
		assertEquals("", refresh(view));
		assertEquals("500", view.getLastHttpStatus());

		status = 200;
		// With the answer held back 2500 ms and the timeout set to 1, the answer is expected to
		// come too late, so the view again shows empty content.
		delayMillis = 2500;
		manager.setRequestTimeout(1);
		try {
			assertEquals("", refresh(view));
		} finally {
			manager.setRequestTimeout(10);
		}
	}

	@Test
	public void timerRefreshesShownViewsUntilUnregistered() throws Exception {
		PsmAdView view = view("timer", true);
		manager.setRefreshInterval(1);
		try {
			// Two requests show that the timer fired more than once. After unregistering, the
			// first sleep lets a refresh already under way finish before the count is taken.
			awaitRequests("timer", 2);
			manager.unregister(view);
			Thread.sleep(1500);
			int count = requestsFor("timer").size();
			Thread.sleep(2500);
			assertEquals(count, requestsFor("timer").size());
		} finally {
			manager.setRefreshInterval(30);
			// The new timer fires once 100 ms after it starts: let that pass before the next test.
			Thread.sleep(500);
		}
	}

	@Test
	public void tappedLinkOpensOutsideTheAdView() {
		PsmAdView view = view("tap", true);
		// Returning true keeps the WebView from loading the link itself. The link is expected to
		// go out as an ACTION_VIEW intent instead.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://ads.test/1"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://ads.test/1", intent.getDataString());
	}
}
