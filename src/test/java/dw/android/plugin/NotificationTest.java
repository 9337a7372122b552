/*
 * Exercises NotificationRegister and the push path: registering with the stub GCM client,
 * scheduling alarms that show a notification when fired, cancelling and clearing, and a GCM
 * broadcast that NotificationBroadcastReceiver hands to NotificationIntentService. Results are
 * read from Robolectric's alarm and notification manager shadows and from the UnityPlayer stub's
 * messages. push() drives the broadcast tests.
 */
package dw.android.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private Activity activity;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		UnityPlayer.messages.clear();
		// These are shadows of the activity's own alarm and notification managers, where the
		// plug-in's alarms and notifications appear.
		alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		notifications = shadowOf(activity.getSystemService(NotificationManager.class));
	}

	@Test
	public void registersTheDeviceOrAnswersEmptyWithoutASender() throws Exception {
		// Any AsyncTask now runs inline on the calling thread, so each registration has answered
		// before the next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		NotificationRegister.Initialize("1234", "Game");
		NotificationRegister.RegisterDevice();
		// A null sender makes the stub's register throw, so the game gets an empty answer.
		NotificationRegister.Initialize(null, "Game");
		NotificationRegister.RegisterDevice();
		// The stub derives the ID from the package and senders alone, so registering again here
		// yields the ID the plug-in got.
		String id = GoogleCloudMessaging.getInstance(activity).register("1234");
		assertEquals(Arrays.asList("Game.OnRegisterDevice(" + id + ")",
				"Game.OnRegisterDevice()"), UnityPlayer.messages);
	}

	@Test
	public void scheduledNotificationShowsWhenItsAlarmFiresAndOpensTheGame() throws Exception {
		long now = System.currentTimeMillis();
		NotificationRegister.ScheduleLocalNotification(7, "Title", "Text", "Ticker", 60);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The delay is in seconds: 60 gives a trigger 60000 ms from now, with 1000 ms of slack for
		// the time taken.
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);
		// Firing the alarm's PendingIntent by hand and idling the main looper lets its delivery
		// post notification 7.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		Notification notification = notifications.getNotification(7);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Ticker", notification.tickerText);
		assertEquals(drawable("notify"), notification.getSmallIcon().getResId());
		// app_icon.png is solid blue
		assertEquals(0xff215ac8, notification.getLargeIcon().getBitmap().getPixel(0, 0));
		// Tapping the notification opens the game's activity.
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelRemovesThatAlarmOnly() {
		NotificationRegister.ScheduleLocalNotification(1, "One", "Text", "Ticker", 60);
		NotificationRegister.ScheduleLocalNotification(2, "Two", "Text", "Ticker", 60);
		// Alarms are told apart by id, so cancelling 1 keeps 2, which is recognised by the title
		// extra on its intent.
		NotificationRegister.CancelNotification(1);
		List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
		assertEquals(1, left.size());
		assertEquals("Two", shadowOf(left.get(0).operation).getSavedIntent()
				.getStringExtra("title"));
	}

	@Test
	public void clearsOneOrAllShownNotifications() {
		for (int id = 1; id <= 3; id++) {
			NotificationRegister.ShowNotification(activity, id, "Title", "Text",
					"Ticker", null, activity.getPackageName());
		}
		// Clearing one id removes only that notification; clearing all empties the manager.
		NotificationRegister.ClearNotification(2);
		assertNull(notifications.getNotification(2));
		assertEquals(2, notifications.size());
		NotificationRegister.ClearAllNotifications();
		assertEquals(0, notifications.size());
	}

	@Test
	public void pushShowsTheNotificationThatOpensTheGameWithItsQuery() {
		PowerManager.WakeLock lock = push(new Intent().putExtra("id", "5")
				.putExtra("query", "gift=1"));
		// The service has released the wake lock that push() saw held.
		assertFalse(lock.isHeld());
		Notification notification = notifications.getNotification(5);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));

		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// Launching the game with the notification's content intent makes its query extra the run
		// arguments.
		Robolectric.buildActivity(UnityPlayerActivity.class, open).setup();
		assertEquals("gift=1", NativeAccessor.GetRunArguments());
	}

	@Test
	public void pushWithANonNumberIdIsZeroAndOfAnotherTypeShowsNothing() {
		// An id that isn't a number falls back to notification 0.
		push(new Intent().putExtra("id", "x"));
		assertNotNull(notifications.getNotification(0));
		// The stub reports this message_type instead of gcm, so no notification is shown, though
		// the wake lock is still released.
		PowerManager.WakeLock lock = push(new Intent().putExtra("id", "6")
				.putExtra("message_type", "deleted_messages"));
		assertFalse(lock.isHeld());
		assertNull(notifications.getNotification(6));
	}

	// Sends a push as GCM does and runs the service that it starts; returns the wake lock held.
	private PowerManager.WakeLock push(Intent extras) {
		// The caller's extras go in first, so the fixed title, text, ticker and bundleid extras
		// override any with the same keys.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtras(extras).putExtra("title", "Title").putExtra("text", "Text")
				.putExtra("ticker", "Ticker").putExtra("bundleid", activity.getPackageName());
		activity.sendBroadcast(intent);
		// The broadcast is delivered on the main looper, so idling it runs the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(NotificationIntentService.class.getName(),
				started.getComponent().getClassName());
		// The lock that startWakefulService took must still be held, since the service has not run
		// yet.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// onHandleIntent runs directly on this thread, so the service has finished before push()
		// returns.
		Robolectric.setupService(NotificationIntentService.class).onHandleIntent(started);
		return lock;
	}

	private int drawable(String name) {
		// getIdentifier gives 0 when no drawable has that name.
		return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
	}
}
