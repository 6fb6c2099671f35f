/*
 * Drives NewsListener's polling loop under Robolectric against a local HttpServer whose response
 * body each test sets. The tests then check the rows stored through DataProvider, the saved
 * news_id, the posted notification and MainActivity's list. Each poll runs on its own worker
 * thread, and the test waits until that thread sits in a timed wait on the service, which marks
 * the end of one poll. setUp and tearDown reset the shared static state and stop the worker before
 * the server.
 */
package me.raldavel.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RaldavelNewsTest {

	private HttpServer server;
	/**
	 * Written by the test thread and read on the server's handler thread; must be set before any
	 * request reaches the handler.
	 */
	private volatile String body;
	/**
	 * Incremented on the server thread; tests read it to tell whether the service made a request
	 * at all.
	 */
	private volatile int requests;
	private NewsListener service;
	private Thread worker;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which serverurl then reads back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests++;
			// Bodies here are ASCII, so the character count sent as the length equals the bytes
			// written.
			exchange.sendResponseHeaders(200, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();
		// The "/" context accepts every path, so "/notifications" reaches the same handler.
		NewsListener.serverurl = "http://127.0.0.1:" + server.getAddress().getPort() + "/notifications";
		// news is static and would otherwise carry items from an earlier test.
		NewsListener.news.clear();
		service = Robolectric.setupService(NewsListener.class);
	}

	@After
	public void tearDown() throws Exception {
		if (worker != null) {
			worker.interrupt();
			worker.join();
		}
		server.stop(0);
	}

	/** Serves the items, newest first, and runs the service's loop until its first poll has ended; returns its wait count. */
	private long poll(String newsId, String... items) throws InterruptedException {
		RaldavelNews.setString("news_id", newsId);
		body = "{\"notifications\":[" + String.join(",", items) + "]}";
		// onHandleIntent is called directly with a null intent, so the loop runs on a thread the
		// test holds and can interrupt.
		worker = new Thread(() -> service.onHandleIntent(null));
		worker.start();
		// A baseline of 0 accepts the first timed wait on the service; the count returned is the
		// baseline for a later poll.
		return Start.awaitPoll(worker, service, 0);
	}

	private static String item(Object nid, String subject) {
		// nid is spliced in unquoted, so passing a quoted string makes it a JSON string instead of
		// a number.
		return "{\"nid\":" + nid + ",\"subject\":\"" + subject
				+ "\",\"description\":\"d\",\"image_id\":7,\"catname\":\"c\",\"catid\":3,\"thread\":9,\"time\":\"t\"}";
	}

	/** The stored rows, newest first, with their columns joined by "|". */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		Cursor c = service.getContentResolver().query(DataProvider.CONTENT_URI_NEWS, null, null, null, "_id desc");
		while (c.moveToNext()) {
			String row = c.getString(0);
			for (int i = 1; i < c.getColumnCount(); i++)
				row += "|" + c.getString(i);
			rows.add(row);
		}
		return rows;
	}

	private Notification notification() {
		return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void appStartsNewsListener() throws Exception {
		assertEquals(NewsListener.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void firstPollStoresEveryItemAndQueuesNone() throws Exception {
		poll("", item(2, "b"), item(1, "a"));
		// The expected fourth column joins nid and image_id with an underscore, e.g. nid 2 and
		// image_id 7 give 2_7.
		assertEquals(Arrays.asList("2|b|d|2_7|7|c|3|9|t", "1|a|d|1_7|7|c|3|9|t"), rows());
		assertEquals("2", RaldavelNews.getString("news_id"));
		assertNull(notification());
	}

	@Test
	public void newItemsPostNotificationOneOpeningMainActivity() throws Exception {
		// With news_id 1 and items 3, 2 and 1, two are newer, giving "2 News!" with lines listed
		// oldest first as [b, c].
		poll("1", item(3, "c"), item(2, "b"), item(1, "a"));
		Notification n = notification();
		assertEquals("Raldavel News", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2 News!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("[b, c]", Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void emptyRingtoneGivesNoSound() throws Exception {
		RaldavelNews.setString("notifications_new_message_ringtone", "");
		poll("1", item(2, "b"));
		assertNull(notification().sound);
	}

	@Test
	public void notifyOffStoresButPostsNothing() throws Exception {
		// The file name is the package name plus "_preferences", the default shared preferences
		// file.
		service.getSharedPreferences("me.raldavel.news_preferences", 0).edit().putBoolean("notifications_new_message", false).commit();
		poll("1", item(2, "b"));
		assertEquals(1, rows().size());
		assertNull(notification());
	}

	@Test
	public void repeatedNidIsRefusedWhileNewsIdAdvances() throws Exception {
		ContentValues values = new ContentValues();
		values.put("_id", 2);
		values.put("title", "old");
		// A row with _id 2 already exists, so the poll's item 2 must leave the "old" title in
		// place.
		service.getContentResolver().insert(DataProvider.CONTENT_URI_NEWS, values);
		poll("1", item(2, "new"));
		assertEquals("old", rows().get(0).split("\\|")[1]);
		assertEquals("2", RaldavelNews.getString("news_id"));
	}

	@Test
	public void nonNumericNidAbandonsTheRestOfThePoll() throws Exception {
		// Only one row and news_id 1 means item 1 was handled, then the non-numeric "x" ended the
		// poll before item 3.
		poll("0", item(3, "c"), item("\"x\"", "x"), item(1, "a"));
		assertEquals(1, rows().size());
		assertEquals("1", RaldavelNews.getString("news_id"));
	}

	@Test
	public void noActiveNetworkMeansNoRequest() throws Exception {
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		poll("", item(1, "a"));
		assertEquals(0, requests);
	}

	@Test
	public void wakingTheWaitPollsAgainWithNoRepeatedNotificationAndAnInterruptEndsTheLoop() throws Exception {
		// The count returned is the baseline that lets the second poll's wait be told apart from
		// this one.
		long waited = poll("1", item(2, "b"));
		// Clearing the first notification makes any repeat of it visible below.
		service.getSystemService(NotificationManager.class).cancelAll();
		// notifyAll needs the service's monitor held; it wakes the loop's wait early.
		synchronized (service) {
			service.notifyAll();
		}
		Start.awaitPoll(worker, service, waited);
		assertEquals(2, requests);
		assertNull(notification());
		worker.interrupt();
		// The bounded join turns a loop that ignores the interrupt into a failed assertion instead
		// of a hung test.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void mainActivityListsStoredNewsNewestFirst() throws Exception {
		poll("", item(2, "b"), item(1, "a"));
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(2, main.getListAdapter().getCount());
		assertEquals("b", ((TextView) main.getListAdapter().getView(0, null, null).findViewById(android.R.id.text1)).getText());
	}

	@Test
	public void requestGetJoinsLinesWithNoTrailingSeparatorAndGivesEmptyOnFailure() throws Exception {
		body = "a\nb\n";
		// Lines come back joined by the platform separator with no trailing one; once the server
		// is stopped the call yields an empty string.
		assertEquals("a" + System.getProperty("line.separator") + "b", NewsListener.requestGet(NewsListener.serverurl));
		server.stop(0);
		assertEquals("", NewsListener.requestGet(NewsListener.serverurl));
	}
}
