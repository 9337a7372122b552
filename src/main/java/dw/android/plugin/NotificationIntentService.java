/*
 * Handles an incoming cloud message on the service's worker thread. For a regular GCM data message
 * it reads id, title, text, ticker, query and bundleid from the extras and posts a notification
 * through NotificationRegister.ShowNotification.
 */
package dw.android.plugin;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class NotificationIntentService extends IntentService {
	public NotificationIntentService() {
		super("NotificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_GCM)) {
				int id = 0;
				try {
					// A missing or non-numeric id falls back to 0.
					id = Integer.parseInt(extras.getString("id"));
				} catch (NumberFormatException e) {
					id = 0;
				}
				String title = extras.getString("title");
				String text = extras.getString("text");
				String ticker = extras.getString("ticker");
				String query = extras.getString("query");
				String bundleId = extras.getString("bundleid");
				Log.d("DWLib", "bundle_id : " + bundleId);
				NotificationRegister.ShowNotification(this, id, title, text,
						ticker, query, bundleId);
			}
		}
		// Reached on every normal path, including empty extras and other message types, so the
		// receiver's wakeful start is completed after each intent.
		NotificationBroadcastReceiver.completeWakefulIntent(intent);
	}
}
