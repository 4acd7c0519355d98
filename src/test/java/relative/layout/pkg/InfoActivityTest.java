/*
 * Robolectric tests for InfoActivity's list of apps, read from the local feed server. The server
 * runs around each test, from @Before to @After, and serves the files under stubs/appfeed. It also
 * sets the JVM's HTTP proxy, so the activity's fixed URLs reach it. Tests either read the rows the
 * feed produced or take away the network or the feed and check the toast shown and that nothing is
 * filled or opened.
 */
package relative.layout.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import appfeed.FeedServer;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	private HttpServer feed;

	@Before
	public void startFeed() throws Exception {
		// Must run before any activity starts, since the proxy settings are applied here.
		feed = FeedServer.start();
	}

	@After
	public void stopFeed() {
		// 0 stops it at once, with no wait for open exchanges.
		feed.stop(0);
	}

	private static InfoActivity start() {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		// Runs what the activity posted to the main looper, so the list is filled before the test
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return info;
	}

	private static void noNetwork() {
		// No active network is what the activity is expected to treat as offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Taps the centre of the row in the list's own coordinates, as a finger would. Clicks are
	 * posted, so the looper is then run one simulated second to let the item click happen.
	 */
	private static void tapRow(ListView list, int position) {
		View row = list.getChildAt(position);
		float x = row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEachAppOfTheFeed() {
		ListView list = start().getListView();

		// The feed is expected to give two apps, both laid out as children.
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("Quick Notes", text(row, R.id.name));
		assertEquals("Notes in one tap.", text(row, R.id.info));
		assertEquals("Version 2.0", text(row, R.id.version));
		assertEquals("market://details?id=example.notes", text(row, R.id.link));
		// The icon was fetched from the feed and decoded, so its width shows the image arrived
		// whole.
		assertEquals(24, ((ImageView) row.findViewById(R.id.ImageV)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void touchingARowOpensItsLink() {
		InfoActivity info = start();
		tapRow(info.getListView(), 0);

		Intent opened = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=example.level", opened.getDataString());
	}

	@Test
	public void withoutANetworkItAsksForOne() {
		noNetwork();
		InfoActivity info = start();
		assertEquals("This Page Requires Internet Connection", ShadowToast.getTextOfLatestToast());
		assertNull(info.getListAdapter());
	}

	@Test
	public void aFeedThatCannotBeReadSaysSo() {
		// With the server stopped, the proxy port no longer answers and the feed fetch fails.
		feed.stop(0);
		InfoActivity info = start();
		assertEquals("RSS Feed not available", ShadowToast.getTextOfLatestToast());
		assertNull(info.getListAdapter());
	}

	@Test
	public void touchingARowWithoutANetworkAsksForOneAndOpensNothing() {
		InfoActivity info = start();
		// The network goes away only after the list is filled, so the row tap itself must check
		// for it.
		noNetwork();
		tapRow(info.getListView(), 0);

		assertEquals("This Page Requires Internet Connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(info).getNextStartedActivity());
	}
}
