/*
 * Runs the app's real flow against the server named by -Dserverurl, for inspection by hand. It
 * takes the service the Application started, finds its IntentService worker by thread name, and
 * for each of -Dpolls polls (default 2) waits for the poll to end, then prints the stored rows and
 * any notification. From the second poll on, it first pauses -Dpause ms (default 30000) and wakes
 * the service's wait. Last it sends the final notification's PendingIntent, builds the activity
 * that started, prints its list, then interrupts the worker and destroys the service.
 */
package me.raldavel.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here, against the news server at -Dserverurl (see
 * README): runs the service that the app started, wakes its wait every -Dpause ms for -Dpolls
 * polls, prints the stored rows and notification after each, then taps the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Waits until the worker's waits outnumber waitedBefore and it waits on the service: a poll has ended. */
	static long awaitPoll(Thread worker, Object service, long waitedBefore) throws InterruptedException {
		// Checks the thread's state every 20 ms; a waited count above waitedBefore shows this is a
		// new wait, and the lock's identity hash shows the thread waits on the service's monitor,
		// not some other timed wait.
		while (true) {
			ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(worker.getId());
			if (info.getThreadState() == Thread.State.TIMED_WAITING && info.getWaitedCount() > waitedBefore
					&& info.getLockInfo().getIdentityHashCode() == System.identityHashCode(service))
				return info.getWaitedCount();
			Thread.sleep(20);
		}
	}

	private static void print(Cursor c) {
		// Column 8 is the one the tests fill from an item's time field.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			System.out.println("  " + c.getString(0) + " | " + c.getString(1) + " | " + c.getString(2) + " | " + c.getString(8));
	}

	@Test
	public void start() throws Exception {
		NewsListener.serverurl = System.getProperty("serverurl");
		Application app = RuntimeEnvironment.getApplication();
		// startCommand hands the intent the Application started to the IntentService, which runs
		// onHandleIntent on its own thread.
		NewsListener service = Robolectric.buildService(NewsListener.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1).get();
		Thread worker = null;
		// That thread's name comes from IntentService; worker stays null if no thread matches.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("IntentService[NewsListener]"))
				worker = t;
		Notification notification = null;
		long waited = 0;
		for (int poll = 1; poll <= Integer.getInteger("polls", 2); poll++) {
			if (poll > 1) {
				Thread.sleep(Long.getLong("pause", 30000));
				// notifyAll needs the service's monitor held.
				synchronized (service) {
					service.notifyAll();
				}
			}
			waited = awaitPoll(worker, service, waited);
			System.out.println("Poll " + poll + ", stored rows:");
			print(app.getContentResolver().query(DataProvider.CONTENT_URI_NEWS, null, null, null, "_id desc"));
			notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
			System.out.println(notification == null ? "No notification" : "Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ " " + Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		}
		if (notification != null) {
			// Sending records the started activity's intent, which getNextStartedActivity then
			// reads back.
			notification.contentIntent.send();
			MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
			System.out.println("Tapped the notification; MainActivity lists:");
			print(((CursorAdapter) main.getListAdapter()).getCursor());
		}
		// The interrupt ends the polling loop, and the join waits for that thread to finish.
		worker.interrupt();
		service.onDestroy();
		worker.join();
	}
}
