/*
 * Manages notifications for a Unity game. Initialize stores the GCM sender id and the game object
 * that receives callbacks, and it must run before RegisterDevice, which registers with GCM in the
 * background and sends the registration id back. Local notifications are scheduled as AlarmManager
 * broadcasts to NotificationLocalReceiver, which later calls ShowNotification; remote ones reach
 * ShowNotification through NotificationIntentService. The same id keys the alarm, the tap intent
 * and the posted notification, so CancelNotification and ClearNotification act on whatever was
 * scheduled or shown under that id.
 */
package dw.android.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class NotificationRegister {
	static GoogleCloudMessaging gcm = null;
	static String senderId = null;
	static String gameObjectName = null;

	public static void Initialize(String senderId, String gameObjectName) {
		NotificationRegister.senderId = senderId;
		NotificationRegister.gameObjectName = gameObjectName;
	}

	public static void RegisterDevice() {
		final Activity activity = UnityPlayer.currentActivity;
		// Fetched on the calling thread; the background task fetches it again only if it is still
		// null.
		gcm = GoogleCloudMessaging.getInstance(activity);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The AsyncTask is created and started on the UI thread, and the blocking register
				// call runs on its worker thread.
				new AsyncTask<Void, Void, String>() {
					protected String doInBackground(Void... params) {
						String msg = "";
						try {
							if (gcm == null) {
								gcm = GoogleCloudMessaging
										.getInstance(activity);
							}
							// On success the game object's OnRegisterDevice receives the
							// registration id; on any exception it receives an empty string
							// instead.
							String regid = gcm.register(senderId);
							msg = "Device registered, registration ID=" + regid;
							UnityPlayer.UnitySendMessage(gameObjectName,
									"OnRegisterDevice", regid);
						} catch (Exception ex) {
							msg = "Error: " + ex.getMessage();
							UnityPlayer.UnitySendMessage(gameObjectName,
									"OnRegisterDevice", "");
						}
						return msg;
					}
				}.execute(null, null, null);
			}
		});
	}

	public static void ScheduleLocalNotification(int id, String title,
			String text, String ticker, float afterSeconds) {
		Activity activity = UnityPlayer.currentActivity;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The fire time is now plus the delay in milliseconds, so 2.5 seconds adds 2500; the int
		// cast caps the delay at 2,147,483,647 ms, about 24.8 days.
		calendar.add(Calendar.MILLISECOND, (int) (afterSeconds * 1000));
		Intent intent = new Intent(activity.getApplicationContext(),
				NotificationLocalReceiver.class);
		// the receiver reads the id as a string extra
		intent.putExtra("id", String.valueOf(id));
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("ticker", ticker);
		intent.putExtra("bundleid", activity.getPackageName());
		// Request code id with FLAG_CANCEL_CURRENT cancels any earlier pending intent for the same
		// id, so scheduling an id again moves it instead of adding a second alarm.
		PendingIntent sender = PendingIntent.getBroadcast(activity, id, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarm = (AlarmManager) activity
				.getSystemService(Activity.ALARM_SERVICE);
		// RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm fires.
		alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	public static void CancelNotification(int id) {
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent(activity.getApplicationContext(),
				NotificationLocalReceiver.class);
		// Rebuilds an intent for the same receiver with the same request code; extras are ignored
		// when pending intents are matched, so this finds the alarm scheduled for that id.
		PendingIntent sender = PendingIntent.getBroadcast(activity, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) activity
				.getSystemService(Activity.ALARM_SERVICE);
		alarm.cancel(sender);
	}

	public static void ClearNotification(int id) {
		NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		// Removes a notification already posted under this id; a pending alarm for the id still
		// fires.
		nm.cancel(id);
	}

	public static void ClearAllNotifications() {
		NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	public static void ShowNotification(Context context, int id, String title,
			String text, String ticker, String query, String bundleId) {
		PackageManager pm = context.getPackageManager();
		// A tap opens the app named by bundleId, and a non-empty query goes along as an extra for
		// GetRunArguments to read.
		Intent intent = pm.getLaunchIntentForPackage(bundleId);
		if (query != null && !query.isEmpty()) {
			intent.putExtra("query", query);
		}
		// Request code id keeps each notification's tap intent separate, and FLAG_UPDATE_CURRENT
		// replaces the extras of an existing one with the same id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context.getApplicationContext());
		builder.setContentIntent(contentIntent);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setTicker(ticker);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(NotificationCompat.DEFAULT_SOUND
				| NotificationCompat.DEFAULT_VIBRATE
				| NotificationCompat.DEFAULT_LIGHTS);
		builder.setAutoCancel(true);
		Resources res = context.getResources();
		// Icons are looked up by resource name in the app's drawables: notify for the small icon
		// and app_icon for the large bitmap.
		int smallIconId = res.getIdentifier("notify", "drawable",
				context.getPackageName());
		builder.setSmallIcon(smallIconId);
		int iconId = res.getIdentifier("app_icon", "drawable",
				context.getPackageName());
		builder.setLargeIcon(BitmapFactory.decodeResource(res, iconId));
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		// Posting under an id that is already shown replaces that notification.
		manager.notify(id, builder.build());
	}
}
