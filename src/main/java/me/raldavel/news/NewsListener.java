/*
 * Runs a background service that polls a JSON notifications feed every 30 minutes. It stores each
 * item newer than the last seen id and then posts one inbox-style notification that lists the new
 * subjects. The last seen id lives in the shared preferences kept by RaldavelNews. The static news
 * list collects subjects during a poll and is read by sendNotification.
 */
package me.raldavel.news;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class NewsListener extends IntentService {

	/**
	 * Assigned in onCreate, which the framework runs before onHandleIntent, so the poll loop can
	 * use it.
	 */
	private Context ctx;
	public static String serverurl = "https://raldavel.me/notifications?format=json&s=news";
	/**
	 * Subjects of the new items of one poll; cleared once the poll has got through, so each
	 * notification lists only the news since the last one.
	 */
	public static List<String> news = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		// The loop never exits on its own, so this intent's worker thread stays busy until the
		// wait is interrupted.
		while (true) {
			if (isNetworkConnected()) {
				// When the request fails this gets an empty string, and parsing that throws into
				// the catch below, which skips the whole poll.
				String JSONString = requestGet(serverurl);
				JSONParser parser = new JSONParser();
				try {
					JSONObject jObj = (JSONObject) parser.parse(JSONString);
					JSONArray array = (JSONArray) jObj.get("notifications");
					// Read once before the loop, so every item is compared against the id stored
					// at the start of the poll, not against ids written during it.
					String newsID = RaldavelNews.getString("news_id");
					// Walks from the last index to the first. With stored id "5" and nids 9, 7, 3
					// at indexes 0 to 2, it skips 3, then adds 7 and 9, and the stored id ends as
					// "9".
					for (int i = array.size() - 1; i >= 0; i--) {
						JSONObject item = (JSONObject) array.get(i);
						if (newsID.equals("") || Integer.parseInt(newsID) < Integer.parseInt("" + item.get("nid"))) {
							// On the first run nothing is stored yet, so every item is saved but
							// none is listed, and no notification is sent for the initial backlog.
							if (!newsID.equals(""))
								news.add("" + item.get("subject"));
							RaldavelNews.setString("news_id", "" + item.get("nid"));
							ContentValues values = new ContentValues(8);
							values.put("_id", "" + item.get("nid"));
							values.put("title", "" + item.get("subject"));
							values.put("description", "" + item.get("description"));
							// The image value combines nid and image_id as "nid_imageid".
							values.put("image", "" + item.get("nid") + "_" + item.get("image_id"));
							values.put("image_id", "" + item.get("image_id"));
							values.put("category_name", "" + item.get("catname"));
							values.put("category_id", "" + item.get("catid"));
							values.put("thread_id", "" + item.get("thread"));
							values.put("time", "" + item.get("time"));
							ctx.getContentResolver().insert(DataProvider.CONTENT_URI_NEWS, values);
						}
					}
					if (RaldavelNews.isNotify())
						if (news.size() > 0) {
							sendNotification();
						}
					// This is reached only when parsing and the loop succeed. After an exception,
					// the subjects already added stay in the list and are shown with the next
					// poll.
					news.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			synchronized (this) {
				try {
					// 1000 * 60 * 30 ms is 1,800,000 ms, which is 30 minutes.
					wait(1000 * 60 * 30);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt ends the handler and with it the polling.
					return;
				}
			}

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ctx = this;
	}

	public NewsListener(String name) {
		super(name);
	}

	public NewsListener() {
		super("NewsListener");
	}

	/**
	 * Builds its content from the current news list, so it must run before that list is cleared.
	 */
	private void sendNotification() {

		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(ctx.getString(R.string.app_name)).setContentText(news.size() + " News!").setLargeIcon(largeIcon);

		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		for (String s : news) {
			inboxStyle.addLine(s);
		}
		mBuilder.setStyle(inboxStyle);

		// An empty ringtone preference leaves the notification without a sound.
		if (!TextUtils.isEmpty(RaldavelNews.getRingtone())) {
			mBuilder.setSound(Uri.parse(RaldavelNews.getRingtone()));
		}
		// Creates an explicit intent for the main activity
		Intent resultIntent = new Intent(ctx, MainActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
		// PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pi);
		// The fixed id 1 makes each notification replace the previous one instead of stacking.
		mNotificationManager.notify(1, mBuilder.getNotification());

	}

	public static String requestGet(String link) {
		String responseString = "";
		HttpURLConnection con = null;
		try {
			URL url = new URL(link);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent",
					"Firefox 24/Windows: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:24.0) Gecko/20100101 Firefox/24.0");
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuffer response = new StringBuffer();

			// The lines are joined with the platform line separator, with none added after the
			// last line.
			String inputLine = in.readLine();
			if (inputLine != null)
				response.append(inputLine);
			while ((inputLine = in.readLine()) != null) {
				response.append(System.getProperty("line.separator"));
				response.append(inputLine);
			}
			in.close();
			responseString = response.toString();

		} catch (Exception e) {
			if (con != null)
				con.disconnect();
			e.printStackTrace();
		}
		return responseString;
	}

	/**
	 * Check if there is any connectivity
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Treats any non-null active network as connected, without checking its state.
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return true;
	}

}
